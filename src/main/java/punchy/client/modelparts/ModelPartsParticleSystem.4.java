package punchy.client.modelparts;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Client-side particle state kept per arm. Each arm's list of live render particles is created on
 * first spawn, and RENDER_ROOT_INV holds that arm's inverse root transform, which may be absent.
 */
public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft",
            "textures/particle/flame.png");

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    /**
     * Draws the queued particles that are meant for the world pass as camera-facing quads. It
     * returns without drawing if there is no world, no buffer source or no camera.
     */
    public static void renderReleasedParticlesInWorld(class_310 client, class_4597 bufferSource) {
        if (client == null || client.field_1687 == null || bufferSource == null) {
            return;
        }
        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return;
        }

        Quaternionf cameraRot = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_19326();
        boolean shaderPackInUse = isShaderPackInUse();
        int drawn = 0;

        for (class_1306 arm : class_1306.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                // Lock-in-model particles and particles not flagged for the world pass are never
                // drawn here.
                if (particle == null || !particle.renderInWorldPass || particle.lockInModel) {
                    continue;
                }
                // Queued in-hand releases can be temporarily world-drawn before local-space switch.
                boolean previewBehindLocal = particle.localSpace
                    && particle.pendingWorldRelease
                    && particle.pendingReleaseSnapshotReady
                    && particle.worldPreviewBehindLocal;
                // Local-space particles reach this pass only while they are being previewed behind
                // the local layer.
                if (particle.localSpace && !previewBehindLocal) {
                    continue;
                }

                // A lifetime of one tick or less jumps straight to the end values, which also
                // avoids dividing by zero. Otherwise the progress is clamped to 0..1.
                float t = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
                float eased = applyEase(particle.ease, t);
                float size = class_3532.method_16439(eased, particle.sizeStart, particle.sizeEnd);
                float alpha = class_3532.method_16439(eased, particle.alphaStart, particle.alphaEnd);
                // Particles that are effectively invisible are skipped before any lighting or
                // buffer work is done.
                if (size <= 0.0001f || alpha <= 0.001f) {
                    continue;
                }

                class_243 worldPos = previewBehindLocal && particle.pendingReleaseWorldPos != null
                    ? particle.pendingReleaseWorldPos
                    : particle.position;
                if (previewBehindLocal) {
                    worldPos = pushBehindLocalLayer(
                        cameraPos,
                        worldPos,
                        particle.worldPreviewBehindLocalBias,
                        cameraRot
                    );
                }

                // The occlusion test runs on the final position, after any behind-local push.
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                // Positions are made relative to the camera so the float vertex data keeps its
                // precision far from the origin.
                class_243 rel = worldPos.method_1020(cameraPos);
                Vector3f renderPos = new Vector3f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350);
                if (!isFinite(renderPos)) {
                    continue;
                }

                class_4587 worldPose = new class_4587();
                worldPose.method_46416(renderPos.x, renderPos.y, renderPos.z);
                // Applying the camera rotation makes the quad face the camera.
                worldPose.method_22907(cameraRot);

                class_2960 baseTexture = particle.texture != null ? particle.texture : DEFAULT_PARTICLE_TEXTURE;
                class_2960 texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
                // Sample world light, then apply the particle's own light settings.
                int worldLight = resolveParticleWorldLight(client, particle, arm, cameraPos, renderPos, 0);
                int light = resolveParticleLight(client, particle, worldLight);
                float red = class_3532.method_15363(particle.red, 0.0f, 1.0f);
                float green = class_3532.method_15363(particle.green, 0.0f, 1.0f);
                float blue = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
                boolean dayFullBrightActive = isFullDayLightActive(client, particle);
                // The glow overlay needs glow enabled in the config and full brightness from
                // either source. The light percent must also be negative or at least 99.999, so
                // any partial light percent turns the glow off.
                boolean canUseEmissiveOverlay = PunchyConfig.enableModelPartsGlow()
                    && (particle.fullBright || dayFullBrightActive)
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                // With no blur and a strength of 100 or more, the base pass is dropped and only
                // the emissive quad is drawn.
                boolean emissiveOnly = canUseEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;

                if (!emissiveOnly) {
                    // Base pass respects configured lighting options.
                    class_4588 vc = bufferSource.getBuffer(class_1921.method_23580(texture));
                    addBillboardQuad(worldPose.method_23760(), vc, new Vector3f(0.0f, 0.0f, 0.0f), size, alpha, light, red, green, blue);
                    drawn++;
                }

                if (canUseEmissiveOverlay) {
                    // Emissive overlay pass, scaled by the particle's emission strength.
                    float emitMul = emissionToBaseIntensity(particle.emissiveStrength);
                    float emitGlowMul = emissionToExtraGlow(particle.emissiveStrength);
                    if (emitMul > 0.0f || emitGlowMul > 0.0f) {
                        // The tint is capped at 1, so the emissive colour can only be equal to or
                        // darker than the base colour.
                        float tint = Math.min(1.0f, emitMul);
                        float er = class_3532.method_15363(red * tint, 0.0f, 1.0f);
                        float eg = class_3532.method_15363(green * tint, 0.0f, 1.0f);
                        float eb = class_3532.method_15363(blue * tint, 0.0f, 1.0f);
                        // When layered over a base quad, the overlay uses 55% of the alpha. For
                        // example, an alpha of 0.8 gives 0.44.
                        float emissiveAlpha = emissiveOnly
                            ? alpha
                            : Math.min(1.0f, alpha * 0.55f);

                        class_1921 emissiveRenderType = emissiveOverlayRenderType(
                            texture,
                            shaderPackInUse,
                            particle.emissiveBlur,
                            particle.emissiveClamp
                        );
                        class_4588 emissiveBuffer = bufferSource.getBuffer(emissiveRenderType);
                        // 15728880 is the packed maximum block and sky light, so the overlay
                        // ignores world light.
                        addBillboardQuad(worldPose.method_23760(), emissiveBuffer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveAlpha, 15728880, er, eg, eb);
                    }
                }
            }
        }

    }

    /**
     * Collects particle effects whose timeline time lies in (from, to], with a 0.0001 tolerance.
     * An effect exactly at `from` is excluded, so back-to-back ranges sharing an endpoint fire it
     * only once. Unparseable effects are dropped, and every event gets a scale of 1.
     */
    private static void collectFromRange(AnimationClip clip, float from, float to, List<PendingParticleEvent> out) {
        // A reversed range collects nothing.
        if (clip == null || out == null || to + 0.0001f < from) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(to)) {
            float time = entry.getKey();
            if (time < from + 0.0001f || time > to + 0.0001f) {
                continue;
            }
            for (String effect : entry.getValue()) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec != null) {
                    out.add(new PendingParticleEvent(spec, time, 1.0f));
                }
            }
        }
    }

    /**
     * Spawns a burst through the world's own particle system at a bone position found from the
     * model parts.
     */
    private static void spawnEvent(class_310 client,
                                   class_746 player,
                                   class_1306 arm,
                                   Map<String, class_630> partLookup,
                                   PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }
        float progress = applyEase(spec.ease, spec.t);
        float scale = class_3532.method_15363(pending.scale, 0.0f, 1.0f);
        float combined = progress * scale;
        // The burst size is the authored count times eased progress times scale, rounded and
        // clamped to 0..120. For example, a count of 10 with progress 0.5 and scale 1 gives 5.
        int count = class_3532.method_15340(Math.round(spec.count * combined), 0, 120);
        if (count <= 0) {
            return;
        }
        // A chance of 1 or more always spawns without drawing a random number. Otherwise the burst
        // is skipped when the roll exceeds the chance.
        if (spec.chance < 1.0f && client.field_1687.field_9229.method_43057() > spec.chance) {
            return;
        }

        class_2394 particle = resolveParticle(spec.typeId);
        class_243 base = resolveBoneBase(player, arm, partLookup, spec.boneName);
        class_243 offset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        class_243 velocity = applyBasis(player, arm, new Vector3f(spec.velocity).mul(combined));
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        for (int i = 0; i < count; i++) {
            // Every particle gets its own position jitter within the spread. Velocity jitter uses
            // a quarter of the spread.
            double sx = base.field_1352 + offset.field_1352 + randomSpread(client, spread.field_1352);
            double sy = base.field_1351 + offset.field_1351 + randomSpread(client, spread.field_1351);
            double sz = base.field_1350 + offset.field_1350 + randomSpread(client, spread.field_1350);
            double vx = velocity.field_1352 + randomSpread(client, spread.field_1352 * 0.25);
            double vy = velocity.field_1351 + randomSpread(client, spread.field_1351 * 0.25);
            double vz = velocity.field_1350 + randomSpread(client, spread.field_1350 * 0.25);
            client.field_1687.method_8406(particle, sx, sy, sz, vx, vy, vz);
        }
    }

    /**
     * Spawns a burst into this system's own render list, positioned from the bone transforms
     * captured during rendering. If the bone has a local transform, particles live in local space,
     * scaled by 16 per world unit. Otherwise they use world coordinates.
     */
    private static void spawnEventFromRender(class_310 client,
                                             class_746 player,
                                             class_1306 arm,
                                             Map<String, Matrix4f> renderBoneTransforms,
                                             PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }
        float progress = applyEase(spec.ease, spec.t);
        float scale = class_3532.method_15363(pending.scale, 0.0f, 1.0f);
        float combined = progress * scale;
        int count = class_3532.method_15340(Math.round(spec.count * combined), 0, 120);
        if (count <= 0) {
            return;
        }
        if (spec.chance < 1.0f) {
            float roll = client.field_1687.field_9229.method_43057();
            if (roll > spec.chance) {
                return;
            }
        }

        // The bone lookup may fail, leaving both transforms null, which selects the world-space
        // path.
        String resolvedBoneName = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = resolvedBoneName == null ? null : renderBoneTransforms.get(resolvedBoneName);
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        Matrix4f localTransform = toLocalBoneTransform(boneTransform, invRoot);

        class_243 handFallback = resolveHandFallback(client, player, arm);
        class_243 base = resolveRenderBoneBase(client, player, handFallback, boneTransform, localTransform, arm, spec.projectionMode);
        if (base == null) {
            return;
        }

        // A non-finite base, or one more than 8 blocks from the hand, is replaced by the hand
        // position.
        if (!isFinite(base)) {
            base = handFallback;
        } else if (handFallback != null && base.method_1022(handFallback) > 8.0) {
            // Fall back to the hand position when the bone base lies too far away from it.
            base = handFallback;
        }
        Vector3f renderOffset = effectiveParticleOffset(spec, arm, spec.offsetSpace);
        class_243 offset = applyRenderBasis(client, boneTransform, localTransform, renderOffset, player, arm, spec.offsetSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
        class_243 velocity = applyRenderBasis(client, boneTransform, localTransform, new Vector3f(spec.velocity).mul(combined), player, arm, spec.velocitySpace, true, handFallback, spec.projectionMode, false);
        // A non-finite offset or velocity falls back to zero instead of dropping the burst.
        if (offset == null || !isFinite(offset)) {
            offset = class_243.field_1353;
        }
        if (velocity == null || !isFinite(velocity)) {
            velocity = class_243.field_1353;
        }
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);
        resolveParticle(spec.typeId);
        class_2960 customTexture = resolveCustomParticleTexture(spec);
        Vector3f customTint = resolveCustomParticleTint(spec);
        // The lifetime in ticks is seconds times 20, and at least 1. For example, 0.5 s gives 10
        // ticks, and 0.01 s gives 1. Lock-in particles never expire by age.
        int total = spec.lockInModel
            ? Integer.MAX_VALUE
            : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0f));
        // Lock-in particles keep a constant size and alpha, do not slow down or fall, and always
        // move linearly, so orbit mode is off for them.
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0f : spec.drag;
        float gravity = spec.lockInModel ? 0.0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbitModeEnabled = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitWorldRadius = Math.max(0.0f, spec.orbitRadius);
        // The local path measures the radius in 1/16-block units, so a radius of 0.5 becomes 8.
        float orbitRadius = orbitWorldRadius * 16.0f;
        // Spec orbit speed is authored as rotations per second; particles tick at 20 TPS.
        float orbitAngularVelocity = spec.orbitSpeed * (float) Math.PI * 2.0f / 20.0f;
        float orbitPhase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, key -> new ArrayList<>());
        boolean worldBasePath = localTransform == null;
        // Lock-in particles need a local bone transform, so without one nothing is spawned.
        if (spec.lockInModel && worldBasePath) {
            // Lock-in effects need a local bone transform; without one nothing is spawned.
            return;
        }

        Vector3f localBase = worldBasePath ? null : localTransform.getTranslation(new Vector3f());
        Vector3f localOffset = null;
        Vector3f localVelocity = null;
        Vector3f localSpread = null;
        Vector3f localCenterOffset = null;
        Vector3f localOrbitAxis = null;
        class_243 orbitCenterOffsetVec = null;
        class_243 orbitAxisVec = null;
        if (worldBasePath) {
            orbitCenterOffsetVec = applyRenderBasis(client, boneTransform, localTransform, spec.orbitCenterOffset, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
            orbitAxisVec = applyRenderBasis(client, boneTransform, localTransform, spec.orbitAxis, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, false);
        } else {
            localOffset = applyRenderBasisLocal(localTransform, new Vector3f(renderOffset).mul(16.0f), spec.offsetSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localVelocity = applyRenderBasisLocal(localTransform, new Vector3f(spec.velocity).mul(combined * 16.0f), spec.velocitySpace, true, false);
            localSpread = new Vector3f(spec.spread).mul(16.0f);
            localCenterOffset = applyRenderBasisLocal(localTransform, new Vector3f(spec.orbitCenterOffset).mul(16.0f), spec.motionSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localOrbitAxis = applyRenderBasisLocal(localTransform, new Vector3f(spec.orbitAxis), spec.motionSpace, false, false);
        }

        // On the local path these world vectors are never computed, so they take these defaults
        // without being used for placement.
        if (orbitCenterOffsetVec == null || !isFinite(orbitCenterOffsetVec)) {
            orbitCenterOffsetVec = class_243.field_1353;
        }
        if (orbitAxisVec == null || !isFinite(orbitAxisVec)) {
            orbitAxisVec = new class_243(0.0, 1.0, 0.0);
        }
        class_243 orbitAxis = normalizeAxis(orbitAxisVec);
        // A missing local axis defaults to straight up.
        class_243 localOrbitAxisNorm = localOrbitAxis == null ? new class_243(0.0, 1.0, 0.0) : normalizeAxis(new class_243(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z));
        String lockStableKey = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            // Each particle in a locked burst gets its own key, such as "key:0", "key:1" and so
            // on, so the keys stay distinct and stable across spawns.
            String particleLockKey = lockStableKey == null ? null : lockStableKey + ":" + i;
            // Particles are spaced evenly around the orbit. With a count of 4, the phases are
            // orbitPhase + 0, π/2, π and 3π/2.
            float phase = orbitPhase + (count > 1 ? ((float) i / (float) count) * ((float) Math.PI * 2.0f) : 0.0f);
            if (!worldBasePath) {
                double sx = localBase.x + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
                double sy = localBase.y + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
                double sz = localBase.z + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
                class_243 localCenter = new class_243(sx, sy, sz);
                class_243 orbitOffset = orbitModeEnabled ? orbitOffset(localOrbitAxisNorm, orbitRadius, phase) : class_243.field_1353;
                class_243 position = localCenter.method_1019(orbitOffset);
                // Lock-in particles have zero velocity and no velocity jitter.
                double vx = spec.lockInModel ? 0.0 : localVelocity.x + randomSpread(client, localSpread.x * 0.25);
                double vy = spec.lockInModel ? 0.0 : localVelocity.y + randomSpread(client, localSpread.y * 0.25);
                double vz = spec.lockInModel ? 0.0 : localVelocity.z + randomSpread(client, localSpread.z * 0.25);
                RenderParticle renderParticle = new RenderParticle(
                    position,
                    new class_243(vx, vy, vz),
                    total,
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
                    customTexture,
                    customTint.x,
                    customTint.y,
                    customTint.z,
                    spec.debug,
                    spec.lockInModel,
                    particleLockKey,
                    true,
                    motionMode,
                    localCenter,
                    localOrbitAxisNorm,
                    orbitRadius,
                    phase,
                    orbitAngularVelocity
                );
                addInHandPipelineParticle(active, renderParticle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
                // This skips the world-space construction below.
                continue;
            }

            double sx = base.field_1352 + offset.field_1352 + orbitCenterOffsetVec.field_1352 + randomSpread(client, spread.field_1352);
            double sy = base.field_1351 + offset.field_1351 + orbitCenterOffsetVec.field_1351 + randomSpread(client, spread.field_1351);
            double sz = base.field_1350 + offset.field_1350 + orbitCenterOffsetVec.field_1350 + randomSpread(client, spread.field_1350);
            class_243 center = new class_243(sx, sy, sz);
            // The world path uses the unscaled radius, in blocks.
            class_243 orbitOffset = orbitModeEnabled ? orbitOffset(orbitAxis, orbitWorldRadius, phase) : class_243.field_1353;
            class_243 position = center.method_1019(orbitOffset);
            double vx = spec.lockInModel ? 0.0 : velocity.field_1352 + randomSpread(client, spread.field_1352 * 0.25);
            double vy = spec.lockInModel ? 0.0 : velocity.field_1351 + randomSpread(client, spread.field_1351 * 0.25);
            double vz = spec.lockInModel ? 0.0 : velocity.field_1350 + randomSpread(client, spread.field_1350 * 0.25);
            RenderParticle renderParticle = new RenderParticle(
                position,
                new class_243(vx, vy, vz),
                total,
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
                customTexture,
                customTint.x,
                customTint.y,
                customTint.z,
                false,
                spec.lockInModel,
                particleLockKey,
                false,
                motionMode,
                center,
                orbitAxis,
                orbitWorldRadius,
                phase,
                orbitAngularVelocity
            );
            addInHandPipelineParticle(active, renderParticle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
        }
    }

}
