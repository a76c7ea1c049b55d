package punchy.client.modelparts;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPartsParticleSystem {
    /**
     * Identity keys mean two distinct but equal model objects get separate entries.
     */
    private static final Map<Object, ItemModelFaceCenters> ITEM_MODEL_FACE_CACHE = new IdentityHashMap<>();
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES =
            new EnumMap<>(class_1306.class);

    /**
     * Spawns one event's particles for an arm in the item's local render space. Missing spec,
     * client, arm or matrix spawns nothing.
     */
    private static void spawnEventForItemRender(class_310 client, class_746 player, class_1306 arm,
                                                Matrix4f itemRenderMatrix, ItemModelFaceCenters faceCenters,
                                                PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) {
            return;
        }
        // Face-targeted specs are not spawned here.
        if (usesFaceTarget(spec)) {
            return;
        }

        // pending.scale is limited to 0..1 before it scales the eased value, so it can only weaken
        // an event.
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        // Example: count 10 with eased 0.45 gives round(4.5) = 5. The result is capped at 120 per
        // event, and zero or below spawns nothing.
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) {
            return;
        }
        // The chance roll needs a world. Without one, the chance is ignored and the event always
        // spawns.
        if (spec.chance < 1f && client.field_1687 != null
                && client.field_1687.field_9229.method_43057() > spec.chance) {
            return;
        }

        class_243 localBase = resolveItemTargetLocalBase(spec, faceCenters);
        if (localBase == null) {
            localBase = class_243.field_1353;
        }
        Vector3f localOffset = resolveItemLocalVector(effectiveParticleOffset(spec, arm, spec.offsetSpace),
                spec.offsetSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localVelocity = resolveItemLocalVector(new Vector3f(spec.velocity).mul(eased), spec.velocitySpace,
                itemRenderMatrix, player, arm, true, false);
        Vector3f localSpread = new Vector3f(spec.spread);
        class_2960 texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);

        // Particles locked in the model never expire and keep their start size/alpha.
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20f));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1f : spec.drag;
        float gravity = spec.lockInModel ? 0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadius = Math.max(0f, spec.orbitRadius);
        // This converts revolutions per second to radians per tick. 1.0 gives about 0.314 rad per
        // tick.
        float orbitAngularVelocity = spec.orbitSpeed * 6.2831855F / 20.0f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vector3f localCenterOffset = resolveItemLocalVector(spec.orbitCenterOffset, spec.motionSpace,
                itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localOrbitAxisVec = resolveItemLocalVector(spec.orbitAxis, spec.motionSpace, itemRenderMatrix,
                player, arm, false, false);
        class_243 localOrbitAxis = normalizeAxis(new class_243(localOrbitAxisVec.x, localOrbitAxisVec.y,
                localOrbitAxisVec.z));

        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, key -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            // Each index gets its own key, such as "k:0" and "k:1". Re-spawning the same event
            // then replaces each locked particle one for one instead of stacking duplicates.
            String lockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            // Spread orbiting particles evenly around the circle.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? 6.2831855F * ((float) i / count) : 0f);
            double cx = localBase.field_1352 + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
            double cy = localBase.field_1351 + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
            double cz = localBase.field_1350 + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
            class_243 center = new class_243(cx, cy, cz);
            class_243 orbitOffset = orbit
                    ? orbitOffset(localOrbitAxis, orbitRadius, particleOrbitPhase)
                    : class_243.field_1353;
            class_243 spawn = center.method_1019(orbitOffset);
            // Velocity jitter uses a quarter of the position spread. Locked particles have no
            // velocity.
            double vx = spec.lockInModel ? 0.0 : localVelocity.x + randomSpread(client, localSpread.x * 0.25);
            double vy = spec.lockInModel ? 0.0 : localVelocity.y + randomSpread(client, localSpread.y * 0.25);
            double vz = spec.lockInModel ? 0.0 : localVelocity.z + randomSpread(client, localSpread.z * 0.25);
            RenderParticle particle = new RenderParticle(
                    spawn,
                    new class_243(vx, vy, vz),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    sizeEnd,
                    spec.alphaStart,
                    alphaEnd,
                    drag,
                    gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    texture,
                    tint.x,
                    tint.y,
                    tint.z,
                    spec.debug,
                    spec.lockInModel,
                    lockKey,
                    true,
                    motionMode,
                    center,
                    localOrbitAxis,
                    orbitRadius,
                    particleOrbitPhase,
                    orbitAngularVelocity
            );
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal);
        }
    }

    /**
     * Sets the render-pass flags and lock handling, then appends the particle to the arm's list.
     * Null list or particle is a no-op.
     */
    private static void addInHandPipelineParticle(List<RenderParticle> active, RenderParticle particle,
                                                  boolean delayedWorldRelease, long releaseDelayNanos,
                                                  boolean worldPreviewBehindLocal, float worldPreviewBehindLocalBias,
                                                  boolean ignoreItemRotationForLayer, boolean syntheticWorldLocal) {
        if (active == null || particle == null) {
            return;
        }
        particle.renderInWorldPass = !particle.localSpace;
        if (particle.localSpace && syntheticWorldLocal) {
            particle.enableSyntheticWorldLocal();
        }
        // This block runs after the world-pass and synthetic setup above, so a locked particle
        // always ends local, out of the world pass, with no pending release. Synthetic world-local
        // may already have been enabled on it at that point.
        if (particle.lockInModel) {
            particle.localSpace = true;
            particle.renderInWorldPass = false;
            particle.pendingWorldRelease = false;
            particle.pendingReleaseSnapshotReady = false;
            particle.worldPreviewBehindLocal = false;
        }
        // A locked particle replaces any earlier one with the same key.
        if (particle.lockInModel && particle.lockKey != null && !particle.lockKey.isBlank()) {
            // The removal runs before the add, so the new particle is the only survivor for its
            // key. Null or blank keys skip this step, so such locked particles pile up instead of
            // replacing each other.
            active.removeIf(existing -> existing != null && existing.lockInModel
                    && particle.lockKey.equals(existing.lockKey));
        }
        active.add(particle);
    }

    /**
     * Resolves the emission base in item-local space. Face targets fall back to the item center
     * and then to class_243.field_1353. A bone name changes nothing here.
     */
    private static class_243 resolveItemTargetLocalBase(ParticleScriptSpec spec, ItemModelFaceCenters faceCenters) {
        if (spec == null) {
            return class_243.field_1353;
        }
        String targetType = normalizeTargetType(spec.targetType, "bone");
        if ("face_center".equals(targetType)) {
            if (faceCenters != null) {
                class_243 face = faceCenters.faceCenter(spec.targetFace);
                if (face != null) {
                    return face;
                }
            }
            return faceCenters != null && faceCenters.itemCenter != null ? faceCenters.itemCenter : class_243.field_1353;
        }
        if ("all_faces".equals(targetType)) {
            if (faceCenters != null) {
                class_243 randomFace = faceCenters.randomFaceCenter();
                if (randomFace != null) {
                    return randomFace;
                }
            }
            return faceCenters != null && faceCenters.itemCenter != null ? faceCenters.itemCenter : class_243.field_1353;
        }
        if ("item_center".equals(targetType)) {
            return faceCenters != null && faceCenters.itemCenter != null ? faceCenters.itemCenter : class_243.field_1353;
        }
        if (spec.boneName != null && !spec.boneName.isBlank()) {
            return faceCenters != null && faceCenters.itemCenter != null ? faceCenters.itemCenter : class_243.field_1353;
        }
        return faceCenters != null && faceCenters.itemCenter != null ? faceCenters.itemCenter : class_243.field_1353;
    }

    private static boolean usesFaceTarget(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        String targetType = normalizeTargetType(spec.targetType, "bone");
        return "face_center".equals(targetType) || "all_faces".equals(targetType);
    }

    private static Vector3f resolveItemLocalVector(Vector3f source, String space, Matrix4f itemRenderMatrix,
                                                   class_746 player, class_1306 arm, boolean directionOnly,
                                                   boolean ignoreBoneRotation) {
        Vector3f value = source == null ? new Vector3f() : new Vector3f(source);
        String normalized = normalizeSpace(space, directionOnly);
        // Bone space, and any call with ignoreBoneRotation set, returns a copy of the source
        // untouched. directionOnly only changes how the space name is normalized.
        if (!"bone".equals(normalized) && !ignoreBoneRotation) {
            // Bring a world/camera direction back into the item's local render space.
            class_243 worldOrCamera = applyBasis(player, arm, value);
            Matrix4f inv = new Matrix4f(itemRenderMatrix).invert();
            // With w = 0 the inverse matrix's translation is ignored, so only rotation and scale
            // are undone. That treats offsets, velocities and axes as directions, not points.
            Vector4f v4 = new Vector4f((float) worldOrCamera.field_1352, (float) worldOrCamera.field_1351,
                    (float) worldOrCamera.field_1350, 0f);
            inv.transform(v4);
            return new Vector3f(v4.x, v4.y, v4.z);
        }
        return value;
    }

    /**
     * Builds a key of registry id and stack count, for example "id#3". A null or empty stack gives
     * "empty", and an unknown id gives "unknown".
     */
    private static String itemIdentityKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String base = id == null ? "unknown" : id.toString();
        return base + "#" + stack.method_7947();
    }

    private static Object resolveItemBakedModel(class_310 client, class_1799 stack, class_1306 arm) {
        if (client == null || stack == null || stack.method_7960() || client.method_1480() == null) {
            return null;
        }
        try {
            // Look up a "getModel" overload by reflection and fill its arguments by type.
            Method[] methods = client.method_1480().getClass().getMethods();
            // getMethods returns methods in no particular order, so when several getModel
            // overloads accept these arguments, whichever answers first with a non-null result
            // wins.
            for (Method method : methods) {
                if (!"getModel".equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    Class<?> param = params[i];
                    if (class_1799.class.isAssignableFrom(param)) {
                        args[i] = stack;
                    } else if (param.isInstance(client.field_1687)
                            || "net.minecraft.world.level.Level".equals(param.getName())) {
                        args[i] = client.field_1687;
                    } else if (client.field_1724 != null && param.isInstance(client.field_1724)) {
                        args[i] = client.field_1724;
                    } else if (param == int.class || param == Integer.class) {
                        args[i] = 0;
                    } else if ("net.minecraft.client.renderer.item.ItemDisplayContext".equals(param.getName())) {
                        // The arm picks which of the two display contexts is passed.
                        args[i] = arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
                    } else {
                        args[i] = null;
                    }
                }
                try {
                    Object result = method.invoke(client.method_1480(), args);
                    if (result != null) {
                        return result;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Results are cached by model identity. Because build catches its own failures, a model that
     * failed once keeps its fallback centers while it stays cached.
     */
    private static ItemModelFaceCenters sampleItemModelFaceCenters(Object bakedModel) {
        if (bakedModel == null) {
            return ItemModelFaceCenters.EMPTY;
        }
        ItemModelFaceCenters cached = ITEM_MODEL_FACE_CACHE.get(bakedModel);
        if (cached != null) {
            return cached;
        }
        ItemModelFaceCenters computed = buildItemModelFaceCenters(bakedModel);
        ITEM_MODEL_FACE_CACHE.put(bakedModel, computed);
        return computed;
    }

    private static ItemModelFaceCenters buildItemModelFaceCenters(Object bakedModel) {
        try {
            EnumMap<class_2350, AccumVec> faces = new EnumMap<>(class_2350.class);
            AccumVec all = new AccumVec();
            for (class_2350 side : class_2350.values()) {
                collectModelQuadsForSide(bakedModel, side, faces, all);
            }
            // The null side collects quads that are not tied to any face, so they still count
            // toward the item center.
            collectModelQuadsForSide(bakedModel, null, faces, all);
            EnumMap<class_2350, class_243> centers = new EnumMap<>(class_2350.class);
            for (class_2350 side : class_2350.values()) {
                AccumVec acc = faces.get(side);
                if (acc != null && acc.count > 0) {
                    centers.put(side, acc.avg());
                }
            }
            // With no quads, (0.5, 0.5, 0.5) serves as the center.
            class_243 itemCenter = all.count > 0 ? all.avg() : new class_243(0.5, 0.5, 0.5);
            // No quads found: place the faces on the unit cube around the item center.
            if (centers.isEmpty()) {
                centers.put(class_2350.field_11043, new class_243(itemCenter.field_1352, itemCenter.field_1351, 0.0));
                centers.put(class_2350.field_11035, new class_243(itemCenter.field_1352, itemCenter.field_1351, 1.0));
                centers.put(class_2350.field_11039, new class_243(0.0, itemCenter.field_1351, itemCenter.field_1350));
                centers.put(class_2350.field_11034, new class_243(1.0, itemCenter.field_1351, itemCenter.field_1350));
                centers.put(class_2350.field_11033, new class_243(itemCenter.field_1352, 0.0, itemCenter.field_1350));
                centers.put(class_2350.field_11036, new class_243(itemCenter.field_1352, 1.0, itemCenter.field_1350));
            }
            return new ItemModelFaceCenters(itemCenter, centers);
        } catch (Throwable ignored) {
            // Any failure while sampling gives the centers of a unit cube around (0.5, 0.5, 0.5).
            EnumMap<class_2350, class_243> fallbackFaces = new EnumMap<>(class_2350.class);
            fallbackFaces.put(class_2350.field_11043, new class_243(0.5, 0.5, 0.0));
            fallbackFaces.put(class_2350.field_11035, new class_243(0.5, 0.5, 1.0));
            fallbackFaces.put(class_2350.field_11039, new class_243(0.0, 0.5, 0.5));
            fallbackFaces.put(class_2350.field_11034, new class_243(1.0, 0.5, 0.5));
            fallbackFaces.put(class_2350.field_11033, new class_243(0.5, 0.0, 0.5));
            fallbackFaces.put(class_2350.field_11036, new class_243(0.5, 1.0, 0.5));
            return new ItemModelFaceCenters(new class_243(0.5, 0.5, 0.5), fallbackFaces);
        }
    }

    private static void collectModelQuadsForSide(Object bakedModel, class_2350 side,
                                                 EnumMap<class_2350, AccumVec> faces, AccumVec all) {
        List<Object> quads = invokeModelGetQuads(bakedModel, side);
        if (quads == null || quads.isEmpty()) {
            return;
        }
        for (Object quad : quads) {
            class_243 center = readQuadCenter(quad);
            if (center == null) {
                continue;
            }
            all.add(center);
            class_2350 dir = readQuadDirection(quad);
            // A quad with no readable direction counts toward the side it was requested for. Quads
            // from the null side with no direction only feed the overall center.
            if (dir == null) {
                dir = side;
            }
            if (dir != null) {
                faces.computeIfAbsent(dir, key -> new AccumVec()).add(center);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> invokeModelGetQuads(Object bakedModel, class_2350 side) {
        if (bakedModel == null) {
            return List.of();
        }
        for (Method method : bakedModel.getClass().getMethods()) {
            if (!"getQuads".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean hasDirection = false;
            boolean compatible = true;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                String name = param.getName();
                if ("net.minecraft.world.level.block.state.BlockState".equals(name)) {
                    args[i] = null;
                } else if (class_2350.class.isAssignableFrom(param)) {
                    args[i] = side;
                    hasDirection = true;
                } else if (class_5819.class.isAssignableFrom(param)) {
                    // The fixed seed 0 makes the sampled quads, and so the cached face centers,
                    // repeatable for a given model.
                    args[i] = class_5819.method_43049(0L);
                } else if ("net.minecraft.util.math.random.Random".equals(name) || "java.util.Random".equals(name)) {
                    args[i] = new Random(0L);
                } else {
                    // Model data, render type and anything else are passed as null.
                    args[i] = null;
                }
            }
            // For a concrete side, only overloads taking a direction are called. With side null,
            // any getQuads overload is tried, and the first List result is returned.
            if ((hasDirection || side == null) && compatible) {
                try {
                    Object result = method.invoke(bakedModel, args);
                    if (!(result instanceof List<?> list)) {
                        continue;
                    }
                    return (List<Object>) list;
                } catch (Throwable ignored) {
                }
            }
        }
        return List.of();
    }

    private static class_2350 readQuadDirection(Object quad) {
        if (quad == null) {
            return null;
        }
        try {
            for (Method method : quad.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String name = method.getName();
                if (!"direction".equals(name) && !"getDirection".equals(name)) {
                    continue;
                }
                Object value = method.invoke(quad);
                if (value instanceof class_2350 direction) {
                    return direction;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static class_243 readQuadCenter(Object quad) {
        int[] verts = readQuadVertexData(quad);
        // At least 12 ints are needed for three coordinates on each of four vertices.
        if (verts == null || verts.length < 12) {
            return null;
        }
        // Each quad holds four vertices of equal width, and the first three ints of each are float
        // bits for x, y, z. For 32 ints the stride is 8, so positions are read at 0, 8, 16 and 24.
        int stride = Math.max(1, verts.length / 4);
        double sx = 0.0;
        double sy = 0.0;
        double sz = 0.0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            int base = i * stride;
            if (base + 2 >= verts.length) {
                break;
            }
            sx += Float.intBitsToFloat(verts[base]);
            sy += Float.intBitsToFloat(verts[base + 1]);
            sz += Float.intBitsToFloat(verts[base + 2]);
            count++;
        }
        if (count <= 0) {
            return null;
        }
        return new class_243(sx / count, sy / count, sz / count);
    }

    private static int[] readQuadVertexData(Object quad) {
        if (quad == null) {
            return null;
        }
        try {
            for (Method method : quad.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String name = method.getName();
                if (!"vertices".equals(name) && !"getVertices".equals(name)) {
                    continue;
                }
                Object value = method.invoke(quad);
                if (value instanceof int[]) {
                    return (int[]) value;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Keeps running sums so an average can be taken after any number of adds. Null vectors are not
     * counted.
     */
    private static final class AccumVec {
        private double x;
        private double y;
        private double z;
        private int count;

        private void add(class_243 v) {
            if (v == null) {
                return;
            }
            this.x += v.field_1352;
            this.y += v.field_1351;
            this.z += v.field_1350;
            this.count++;
        }

        private class_243 avg() {
            if (this.count <= 0) {
                return class_243.field_1353;
            }
            return new class_243(this.x / this.count, this.y / this.count, this.z / this.count);
        }
    }

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

}
