package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public final class ModelPartsParticleSystem {
    /**
     * Every map is keyed by arm, so the two hands emit and render independently.
     */
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft",
            "textures/particle/flame.png");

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
         * All flags are off and all ids are 0, so no id check can pass against an emitter's
         * initial 0.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0F, false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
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
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // MIN_VALUE never equals a live window serial, since those start at 1, so the first
            // window is always consumed. Event ids start at 0, so the first positive id fires.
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

    private static boolean consumePulseEvents(
            PassiveEmitter emitter,
            class_1306 hand,
            TriggerContext context
    ) {
        if (emitter == null || context == null || emitter.spec == null) {
            return false;
        }

        boolean emit = false;

        // An event id counts only when it is strictly greater than the last one seen, so each id
        // emits once. Several triggers in one call still yield a single emission.
        if (emitter.spec.triggerJump && context.jump && context.jumpEventId > emitter.lastJumpEventId) {
            emitter.lastJumpEventId = context.jumpEventId;
            emit = true;
        }
        if (emitter.spec.triggerLanding && context.landing && context.landingEventId > emitter.lastLandingEventId) {
            emitter.lastLandingEventId = context.landingEventId;
            emit = true;
        }
        if (emitter.spec.triggerAttacking && context.attacking && context.attackEventId > emitter.lastAttackEventId) {
            emitter.lastAttackEventId = context.attackEventId;
            emit = true;
        }
        if (emitter.spec.triggerMining && context.mining && context.miningEventId > emitter.lastMiningEventId) {
            emitter.lastMiningEventId = context.miningEventId;
            emit = true;
        }
        if (emitter.spec.triggerUseItem && context.useItemEventId > emitter.lastUseItemEventId) {
            emitter.lastUseItemEventId = context.useItemEventId;
            emit = true;
        }
        // This is checked even when an event already fired, so the emitter still records this
        // window's serial.
        if (consumeAnimationPulse(emitter, hand)) {
            emit = true;
        }

        return emit;
    }

    private static boolean consumeAnimationPulse(PassiveEmitter emitter, class_1306 hand) {
        if (emitter == null || emitter.spec == null || hand == null || !emitter.spec.hasAnimationTrigger()) {
            return false;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.get(hand);
        if (window == null || !window.active || window.serial <= 0L) {
            return false;
        }
        if (emitter.lastAnimationWindowSerial == window.serial) {
            return false;
        }
        // The serial is recorded before the clip name is checked, so each window update is
        // consulted at most once per emitter, even when the clip does not match.
        emitter.lastAnimationWindowSerial = window.serial;

        String wantedName = emitter.spec.triggerAnimationName == null ? "" : emitter.spec.triggerAnimationName.trim();
        String currentName = window.currentClipName == null ? "" : window.currentClipName;
        if (wantedName.isBlank() || currentName.isBlank() || !wantedName.equalsIgnoreCase(currentName)) {
            return false;
        }

        // The timecode is clamped into the clip, so an out-of-range value acts as the clip's start
        // or end.
        float targetTime = class_3532.method_15363(emitter.spec.triggerAnimationTimecode, 0.0F, Math.max(0.0F, window.clipLengthSeconds));
        float start = window.previousTimeSeconds;
        float end = window.currentTimeSeconds;
        if (window.clipChanged) {
            // On a clip change the range opens just below zero, so a target timecode of exactly 0
            // still fires.
            start = -0.0001F;
        }

        // A looping clip that wrapped this frame splits the window in two: from start to the clip
        // end, then from zero to end. For example, with length 2.0, previous 1.9 and current 0.1,
        // a target of 1.95 hits the tail and 0.05 hits the head. The 0.0001 slack keeps a target
        // sitting exactly on a bound from being lost to float error.
        if (window.looping && end + 0.0001F < start && window.clipLengthSeconds > 0.0001F) {
            boolean tail = targetTime > start + 0.0001F && targetTime <= window.clipLengthSeconds + 0.0001F;
            boolean head = targetTime >= -0.0001F && targetTime <= end + 0.0001F;
            return tail || head;
        }

        // The range is half-open (start, end]. A target equal to the previous time already fired
        // on the prior window and does not fire again.
        return targetTime > start + 0.0001F && targetTime <= end + 0.0001F;
    }

    private static void updateAnimationTriggerWindow(
            class_1306 hand,
            AnimationClip previousClip,
            float previousTime,
            AnimationClip currentClip,
            float currentTime
    ) {
        if (hand == null || currentClip == null) {
            ANIMATION_TRIGGER_WINDOWS.remove(hand);
            return;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.computeIfAbsent(hand, key -> new AnimationTriggerWindow());
        // The serial is 1 after the first update. Readers treat a serial of 0 or less as no window
        // yet, and compare serials to tell updates apart.
        window.serial++;
        window.active = true;
        window.currentClipName = currentClip.getName();
        window.currentTimeSeconds = currentTime;
        // A new clip starts its range just below zero, matching the clipChanged handling in
        // consumeAnimationPulse.
        window.previousTimeSeconds = previousClip != currentClip ? -0.0001F : previousTime;
        window.clipLengthSeconds = Math.max(0.0F, currentClip.getLength());
        window.looping = currentClip.isLoop();
        window.clipChanged = previousClip != currentClip;
    }

    private static boolean canEmitByInterval(
            ParticleScriptSpec spec,
            PassiveEmitter emitter,
            long nowNanos
    ) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, nanos -> emitter.lastEmitNanos = nanos);
    }

    private static boolean canEmitByInterval(
            ParticleScriptSpec spec,
            ActiveEmitter emitter,
            long nowNanos
    ) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, nanos -> emitter.lastEmitNanos = nanos);
    }

    private static boolean canEmitByInterval(
            float intervalSeconds,
            long nowNanos,
            long lastEmitNanos,
            LongConsumer setter
    ) {
        // A non-positive interval means no throttling, but the emit time is still recorded.
        if (intervalSeconds <= 0.0F) {
            if (setter != null) {
                setter.accept(nowNanos);
            }
            return true;
        }

        // The interval is at least 1 ns, so a tiny value never rounds to zero.
        long intervalNanos = (long) Math.max(1.0F, intervalSeconds * 1_000_000_000.0F);
        // A lastEmitNanos of 0 means the emitter has never emitted, so the first call passes at
        // once. For example, 0.25 s gives 250_000_000 ns between emissions.
        if (lastEmitNanos > 0L && nowNanos - lastEmitNanos < intervalNanos) {
            return false;
        }
        if (setter != null) {
            setter.accept(nowNanos);
        }
        return true;
    }

    private static void emitFromActiveEmittersRender(
            class_310 client,
            class_746 player,
            class_1306 hand,
            Map<String, Matrix4f> renderBoneTransforms
    ) {
        List<ActiveEmitter> emitters = EMITTERS.get(hand);
        if (emitters == null || emitters.isEmpty() || client == null || renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return;
        }

        long now = System.nanoTime();
        long last = LAST_EMITTER_RENDER_NANOS.getOrDefault(hand, 0L);
        LAST_EMITTER_RENDER_NANOS.put(hand, now);
        // The frame delta is measured per arm, and the first frame assumes 1/60 s.
        float dt = last <= 0L
                ? (1.0F / 60.0F)
                : (float) ((now - last) / 1_000_000_000.0D);
        // The delta is clamped to [1/240, 0.1] s. A 0.5 s stall counts as 0.1 s, so emitters
        // neither age out nor burst-spawn all at once.
        dt = class_3532.method_15363(dt, 1.0F / 240.0F, 0.1F);

        // The loop runs backwards so remove(i) does not skip the next entry.
        for (int i = emitters.size() - 1; i >= 0; i--) {
            ActiveEmitter emitter = emitters.get(i);
            if (emitter == null || emitter.spec == null) {
                emitters.remove(i);
                continue;
            }

            emitter.ageSeconds += dt;
            // Ticks are converted at 20 per second, with a floor of 0.05 s. For example, 30 ticks
            // give 1.5 s.
            float totalSeconds = Math.max(0.05F, emitter.totalTicks / 20.0F);
            if (emitter.ageSeconds > totalSeconds + 0.0001F) {
                emitters.remove(i);
                continue;
            }

            float progress = class_3532.method_15363(emitter.ageSeconds / totalSeconds, 0.0F, 1.0F);
            // lifeScale scales both the emission rate and each spawned event's scale.
            // emitFullAnimation holds it at 1.
            float lifeScale = emitter.spec.emitFullAnimation ? 1.0F : applyEase(emitter.spec.emitEase, progress);
            // Interval mode emits at most one event per frame and ignores ratePerSecond. The
            // continue leaves the accumulator untouched.
            if (emitter.spec.emitIntervalSeconds > 0.0F) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    PendingParticleEvent pending = new PendingParticleEvent(
                            emitter.spec,
                            -1.0F,
                            lifeScale
                    );
                    spawnEventFromRender(
                            client,
                            player,
                            hand,
                            renderBoneTransforms,
                            pending
                    );
                }
                continue;
            }

            // The accumulator carries fractional pulses between frames. For example, 30/s × 0.5 ×
            // 1/60 s gives 0.25 per frame, which is one pulse every fourth frame.
            emitter.accumulator += emitter.spec.ratePerSecond * lifeScale * dt;
            int pulses = (int) Math.floor(emitter.accumulator);
            if (pulses <= 0) {
                continue;
            }
            emitter.accumulator -= pulses;

            for (int j = 0; j < pulses; j++) {
                PendingParticleEvent pending = new PendingParticleEvent(
                        emitter.spec,
                        -1.0F,
                        lifeScale
                );
                spawnEventFromRender(
                        client,
                        player,
                        hand,
                        renderBoneTransforms,
                        pending
                );
            }
        }
    }

    public static void renderForArm(
            class_310 client,
            class_1306 hand,
            class_4597 vertexConsumers,
            class_4587 matrices,
            int packedLight
    ) {
        // Disabled particles, or an active item animation, reset the arm before the client or
        // buffers are checked for null.
        if (!PunchyConfig.enableParticles()) {
            if (hand != null) {
                resetArm(hand);
            }
            return;
        }
        if (isParticleSuppressedByActiveItemAnimation(hand)) {
            resetArm(hand);
            return;
        }
        if (client == null || client.field_1687 == null || hand == null || vertexConsumers == null || matrices == null) {
            return;
        }
        tickRenderParticles(client, hand);

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(hand);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return;
        }
        Quaternionf cameraRot = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_19326();

        boolean shaderPackInUse = isShaderPackInUse();

        int renderedCount = 0;
        int skippedTiny = 0;
        int skippedInvalid = 0;
        int localPendingCount = 0;
        int localReleasedWaitingCount = 0;
        int worldCount = 0;
        for (RenderParticle particle : particles) {
            // World-space particles drawn in the world pass are skipped here. Local-space ones
            // always go through this pass, where they may be released to the world.
            if (particle == null || (particle.renderInWorldPass && !particle.localSpace)) {
                continue;
            }
            if (particle.localSpace) {
                if (particle.pendingWorldRelease) {
                    localPendingCount++;
                } else {
                    localReleasedWaitingCount++;
                }
            } else {
                worldCount++;
            }

            // A totalTicks of 1 or less counts as finished, which also avoids dividing by zero.
            float progress = particle.totalTicks <= 1 ? 1.0F : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0F, 1.0F);
            float eased = applyEase(particle.ease, progress);
            float size = class_3532.method_16439(eased, particle.sizeStart, particle.sizeEnd);
            float alpha = class_3532.method_16439(eased, particle.alphaStart, particle.alphaEnd);

            // Nearly invisible quads are skipped before any transform or buffer work.
            if (size <= 0.0001F || alpha <= 0.0010F) {
                skippedTiny++;
                continue;
            }

            class_4587 worldStack = new class_4587();
            Vector3f renderPos;
            if (particle.localSpace) {
                renderPos = particle.ignoreItemRotationForLayer
                        ? renderPointIgnoringPoseRotation(matrices.method_23760().method_23761(), particle.position, cameraRot, shaderPackInUse)
                        : transformRenderPoint(matrices.method_23760().method_23761(), particle.position);
                worldStack.method_46416(renderPos.x, renderPos.y, renderPos.z);
                // Face the camera unless a shader pack is active; particles pending world release always face it.
                if (!shaderPackInUse || particle.pendingWorldRelease) {
                    worldStack.method_22907(cameraRot);
                }
                tryReleaseParticleFromRenderedPose(client, hand, particle, matrices, cameraPos, cameraRot, renderPos, shaderPackInUse);
                // A particle released this frame that the world pass draws is not drawn here as
                // well.
                boolean immediateWorldRelease = particle.pendingWorldRelease
                        && (shaderPackInUse || particle.worldReleaseDelayNanos <= 0L)
                        && particle.renderInWorldPass;
                if (immediateWorldRelease) {
                    continue;
                }
            } else {
                // Skip world-space particles hidden behind the world.
                if (isParticleOccludedByWorld(client, cameraPos, particle.position)) {
                    continue;
                }
                class_243 delta = particle.position.method_1020(cameraPos);
                renderPos = new Vector3f((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350);
                worldStack.method_46416(renderPos.x, renderPos.y, renderPos.z);
                if (!shaderPackInUse) {
                    worldStack.method_22907(cameraRot);
                }
            }

            // A degenerate pose matrix or position can give NaN or infinite coordinates, and those
            // particles are dropped.
            if (!isFinite(renderPos)) {
                skippedInvalid++;
                continue;
            }

            // A particle without a texture falls back to the default texture, so a texture is
            // always set before resolving animation.
            class_2960 baseTexture = particle.texture != null ? particle.texture : DEFAULT_PARTICLE_TEXTURE;
            class_2960 texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
            int sampledLight = resolveParticleWorldLight(client, particle, hand, cameraPos, renderPos, packedLight);
            int light = resolveParticleLight(client, particle, sampledLight);
            float baseRed = class_3532.method_15363(particle.red, 0.0F, 1.0F);
            float baseGreen = class_3532.method_15363(particle.green, 0.0F, 1.0F);
            float baseBlue = class_3532.method_15363(particle.blue, 0.0F, 1.0F);

            // Locked particles get only the full-bright glow overlay, and only when glow is
            // enabled. They count as rendered either way.
            if (particle.lockInModel) {
                if (PunchyConfig.enableModelPartsGlow()) {
                    class_1921 lockType = emissiveOverlayRenderType(texture, shaderPackInUse, false, particle.emissiveClamp);
                    class_4588 lockConsumer = vertexConsumers.getBuffer(lockType);
                    // 0xF000F0 is maximum packed block and sky light, so this quad ignores the
                    // sampled light.
                    addBillboardQuad(
                            worldStack.method_23760(),
                            lockConsumer,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            size,
                            alpha,
                            0xF000F0,
                            baseRed,
                            baseGreen,
                            baseBlue
                    );
                }
                renderedCount++;
                continue;
            }

            boolean dayFullBrightActive = isFullDayLightActive(client, particle);
            // The glow overlay needs full brightness, from the flag or from daylight, and a light
            // percentage that is either unset (negative) or full.
            boolean allowEmissiveOverlay = PunchyConfig.enableModelPartsGlow()
                    && (particle.fullBright || dayFullBrightActive)
                    && (particle.lightPercent < 0.0F || particle.lightPercent >= 99.999F)
                    && !particle.lockInModel;
            // At full strength without blur, the overlay replaces the base quad and keeps full
            // alpha. Otherwise it is layered on top at 55% alpha.
            boolean emissiveOnlyPass = allowEmissiveOverlay
                    && !particle.emissiveBlur
                    && particle.emissiveStrength >= 100;

            if (!emissiveOnlyPass) {
                class_4588 baseConsumer = vertexConsumers.getBuffer(class_1921.method_23580(texture));
                addBillboardQuad(
                        worldStack.method_23760(),
                        baseConsumer,
                        new Vector3f(0.0F, 0.0F, 0.0F),
                        size,
                        alpha,
                        light,
                        baseRed,
                        baseGreen,
                        baseBlue
                );
            }

            if (allowEmissiveOverlay) {
                float emissiveBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissiveGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissiveBase > 0.0F || emissiveGlow > 0.0F) {
                    float colorScale = Math.min(1.0F, emissiveBase);
                    float red = class_3532.method_15363(baseRed * colorScale, 0.0F, 1.0F);
                    float green = class_3532.method_15363(baseGreen * colorScale, 0.0F, 1.0F);
                    float blue = class_3532.method_15363(baseBlue * colorScale, 0.0F, 1.0F);
                    float overlayAlpha = emissiveOnlyPass ? alpha : Math.min(1.0F, alpha * 0.55F);
                    class_1921 emissiveType = emissiveOverlayRenderType(texture, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp);
                    class_4588 emissiveConsumer = vertexConsumers.getBuffer(emissiveType);
                    addBillboardQuad(
                            worldStack.method_23760(),
                            emissiveConsumer,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            size,
                            overlayAlpha,
                            0xF000F0,
                            red,
                            green,
                            blue
                    );
                }
                if (particle.emissiveBlur && emissiveGlow > 0.0F) {
                    float red = class_3532.method_15363(baseRed * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    float green = class_3532.method_15363(baseGreen * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    float blue = class_3532.method_15363(baseBlue * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    // For example, an emissiveGlow of 1 gives scale 1.16, a colour factor of 1.0,
                    // and alpha × 1.0 (0.4 × 2.5).
                    float glowBoost = 1.0F + (emissiveGlow * 1.5F);
                    float blurScale = 1.08F + (emissiveGlow * 0.08F);
                    float blurColor = Math.min(1.0F, 0.6F + (emissiveGlow * 0.4F));
                    float blurAlpha = Math.min(1.0F, alpha * 0.4F * glowBoost);
                    float blurRed = class_3532.method_15363(red * blurColor, 0.0F, 1.0F);
                    float blurGreen = class_3532.method_15363(green * blurColor, 0.0F, 1.0F);
                    float blurBlue = class_3532.method_15363(blue * blurColor, 0.0F, 1.0F);
                    class_4587 blurStack = new class_4587();
                    // Both the pose and normal matrices are copied, so scaling the blur quad
                    // leaves worldStack unchanged.
                    blurStack.method_23760().method_23761().set(worldStack.method_23760().method_23761());
                    blurStack.method_23760().method_23762().set(worldStack.method_23760().method_23762());
                    blurStack.method_22905(blurScale, blurScale, blurScale);
                    class_1921 blurRenderType = emissiveOverlayRenderType(texture, shaderPackInUse, true, particle.emissiveClamp);
                    class_4588 blurConsumer = vertexConsumers.getBuffer(blurRenderType);
                    addBillboardQuad(
                            blurStack.method_23760(),
                            blurConsumer,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            size,
                            blurAlpha,
                            0xF000F0,
                            blurRed,
                            blurGreen,
                            blurBlue
                    );
                }
            }
            renderedCount++;
        }

        if (renderedCount == 0 && !particles.isEmpty()) {
        }
    }

}
