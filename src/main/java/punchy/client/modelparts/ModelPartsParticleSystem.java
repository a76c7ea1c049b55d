package punchy.client.modelparts;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Emits and tracks Model Parts particles per arm, driven by animation playback and item definitions.
 */

public final class ModelPartsParticleSystem {
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    /**
     * Each event id is compared with the matching last-seen id in PassiveEmitter, so one event
     * fires a pulse only once per emitter.
     */
    private record TriggerContext(boolean jump, boolean landing, boolean walking, boolean sprinting, boolean swimming,
                                  boolean falling, float fallDistance, boolean attacking, boolean useItem, boolean mining,
                                  long jumpEventId, long landingEventId, long attackEventId, long miningEventId,
                                  long useItemEventId) {
        /**
         * Every flag false, every distance and event id zero. Used where no trigger state is
         * available.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0f,
                false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Grace tick counters keep short events such as a jump or a hit visible for a few ticks after
     * the raw input changes.
     */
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
         * A sentinel that cannot match a world tick, so the first onHandlerTick call always runs.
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
            // At least one tick, so a zero or negative duration still yields a one-tick emitter.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0;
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
            this.accumulator = 0.0;
            // Long.MIN_VALUE never equals a real world tick, so the first per-tick check always
            // passes.
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // Same sentinel for the animation window serial, so the first window seen always
            // counts as new.
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Describes the span of clip time covered since the last processed tick. The serial lets
     * passive emitters tell a new window from one they have already handled.
     */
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

    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    private static final float EPS = 1.0e-4f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    private static final float EMISSIVE_BLUR_ALPHA = 0.4f;
    private static final float EMISSIVE_BLUR_COLOR = 0.6f;
    /**
     * Item particles wait 25 ms (25_000_000 ns) before being released to the world. Bone particles
     * are released at once.
     */
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01;
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    private static final int MAX_PARTICLES_PER_EVENT = 120;
    private static final EnumMap<class_1306, PlaybackState> PLAYBACK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<PendingParticleEvent>> PENDING = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> PENDING_TICK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> EMITTED_TICK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    /**
     * Keys are compared by reference, not equals(), so two equal but distinct model objects get
     * separate entries.
     */
    private static final Map<Object, ItemModelFaceCenters> ITEM_MODEL_FACE_CACHE = new IdentityHashMap<>();
    private static final EnumMap<class_1306, org.joml.Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, org.joml.Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, org.joml.Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft", "textures/particle/flame.png");
    private static final RenderPipeline PARTICLE_EMISSIVE_OVERLAY_PIPELINE = createParticleEmissiveOverlayPipeline();
    /**
     * Filled on demand, one render type per texture, blur and clamp combination.
     */
    private static final Map<ParticleEmissiveKey, class_1921> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    private ModelPartsParticleSystem() {
    }

    public static void resetArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
        // Playback state is cleared first, then the rendered particles and simulation/camera
        // state.
        resetArmPlayback(arm);
        purgeArmParticles(arm);
    }

    /**
     * Clears the playback/trigger/emitter state but preserves the active
     * render particles, last simulation matrices, camera state, and cached textures.
     */
    public static void resetArmPlayback(class_1306 arm) {
        if (arm == null) {
            return;
        }
        PLAYBACK.remove(arm);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTED_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        DEFINITION_EMITTERS.remove(arm);
        LAST_DEFINITION_EMITTER_NANOS.remove(arm);
        ACTIVE_DEFINITION_SOURCE.remove(arm);
        LAST_TRIGGER_STATE.remove(arm);
        LAST_USE_TRIGGER_EPOCH.remove(arm);
        LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
        ANIMATION_TRIGGER_WINDOWS.remove(arm);
    }

    /**
     * Removes all active render particles and simulation state for this arm.
     */
    public static void purgeArmParticles(class_1306 arm) {
        if (arm == null) {
            return;
        }
        ACTIVE_RENDER_PARTICLES.remove(arm);
        LAST_SIM_ROOT.remove(arm);
        LAST_SIM_NANOS.remove(arm);
        LAST_CAMERA_POS.remove(arm);
        LAST_CAMERA_ROT.remove(arm);
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
        RENDER_ROOT.remove(arm);
        RENDER_ROOT_INV.remove(arm);
        EXACT_INHAND_GHOST_ROOT.remove(arm);
    }

    /** Stores a copy of the root render matrix for this arm together with its inverse. */
    public static void setRenderRoot(class_1306 arm, org.joml.Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        // The caller's matrix is copied. The inverse is built from a second copy because JOML's
        // invert() overwrites its receiver.
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    public static void setExactInHandGhostRoot(class_1306 arm, org.joml.Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

    public static void onHandlerTick(class_310 client, class_1306 arm, PoseHandler handler) {
        // Disabling particles wipes the arm on every call, before any null checks, so stale
        // particles never survive the toggle.
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null || client.field_1687 == null || arm == null || handler == null) {
            return;
        }

        long gameTick = client.field_1687.method_8510();
        PlaybackState state = PLAYBACK.computeIfAbsent(arm, ignored -> new PlaybackState());
        // Processes each world tick once per arm, even though this is called more often.
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        boolean active = handler.isPlaying() && clip != null;
        if (!active) {
            state.lastClip = null;
            state.lastTime = 0.0f;
            PENDING.remove(arm);
            PENDING_TICK.remove(arm);
            EMITTERS.remove(arm);
            LAST_EMITTER_RENDER_NANOS.remove(arm);
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        float currentTime = handler.getCurrentTime();
        // Receives the previous clip and time before they are overwritten below, so the window can
        // detect clip changes and the time span covered.
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        // While a clip plays, pending events and one-shot emitters are discarded on every
        // processed tick. Only the trigger window and playback state carry over.
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);

        state.lastClip = clip;
        state.lastTime = currentTime;
    }

    public static void emitPendingForParts(class_310 client, class_1306 arm, Map<String, class_630> parts) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null
                || client.field_1687 == null
                || client.field_1724 == null
                || arm == null
                || parts == null
                || parts.isEmpty()) {
            return;
        }

        Long pendingTick = PENDING_TICK.get(arm);
        // Only events queued for the current world tick are spawned. Anything left from an earlier
        // tick is ignored.
        if (pendingTick == null || pendingTick != client.field_1687.method_8510()) {
            return;
        }
        // Many frames share one tick, and this stops the same events from spawning once per frame.
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }

        List<PendingParticleEvent> events = PENDING.get(arm);
        // An empty queue still marks the tick as emitted, so later frames return early.
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        class_746 player = client.field_1724;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /** Runs the active emitters and this tick's pending events against render-bone transforms. */
    public static void emitPendingForRenderBones(class_310 client, class_1306 arm,
                                                 Map<String, org.joml.Matrix4f> renderBoneTransforms) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // Suppression also clears live render particles, not only playback state.
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null
                || client.field_1687 == null
                || client.field_1724 == null
                || arm == null
                || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }
        class_746 player = client.field_1724;
        // Active emitters run every frame, before and independent of the pending-event checks
        // below.
        emitFromActiveEmittersRender(client, player, arm, renderBoneTransforms);
        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.field_1687.method_8510()) {
            return;
        }
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }
        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }
        for (PendingParticleEvent pending : events) {
            spawnEventFromRender(client, player, arm, renderBoneTransforms, pending);
        }
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /** Runs the passive definition emitters against render-bone transforms. */
    public static void emitDefinitionForRenderBones(class_310 client, class_1306 arm,
                                                    Map<String, org.joml.Matrix4f> renderBoneTransforms,
                                                    List<String> definitionEffects) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null
                || client.field_1687 == null
                || client.field_1724 == null
                || arm == null
                || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }
        // Must run before the emitter lookup so emitters created under another source are not
        // reused.
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            // Clearing the timestamp makes the next non-empty call restart dt at 1/60 s.
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }
        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // The first call after a reset has no earlier timestamp, so it assumes one 60 Hz frame.
        // Later calls use the real gap, e.g. 50_000_000 ns gives 0.05 s.
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        // Bounded to 1/240..0.10 s, so a 2 s stall advances age and rate accumulators by only 0.10
        // s instead of releasing a burst.
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.10f);
        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, ignored -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_8510();
        TriggerContext triggerContext = resolveTriggerContext(client, arm);
        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            // The trimmed text is the key, so entries that differ only in surrounding whitespace
            // share one emitter. A repeated entry runs that emitter again, adding dt to its age
            // once per occurrence.
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                // Unparseable text gets no emitter, so it is parsed again on every call.
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }
            // Face-targeted specs are not emitted from render bones.
            if (usesFaceTarget(emitter.spec)) {
                continue;
            }
            emitter.ageSeconds += dt;
            // A non-positive emitForSeconds means no time limit. Otherwise emission stops once age
            // passes the limit, with EPS of slack for float drift.
            if (emitter.spec.emitForSeconds > 0.0f
                    && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }
            // When pulse triggers are configured, each consumed pulse spawns one event. If
            // hasPulseTriggers also holds, the continuous modes below are skipped.
            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                if (pulseOnly) {
                    continue;
                }
            }
            // Modes are tried in a fixed order: interval, then rate, then once per game tick. A
            // spec with both an interval and a rate never uses the rate.
            if (emitter.spec.emitIntervalSeconds > 0.0f) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                continue;
            }
            if (emitter.spec.ratePerSecond > 0.0f) {
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                // Whole pulses only, at most 24 per call. Example: 30 per second with dt 0.05 adds
                // 1.5, spawns 1 and keeps 0.5. Anything above 24 stays in the accumulator for
                // later calls.
                int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses > 0) {
                    emitter.accumulator -= pulses;
                    for (int i = 0; i < pulses; i++) {
                        spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                    }
                }
                continue;
            }
            // This is the fallback when neither interval nor rate is set. It is checked at most
            // once per world tick, however many frames render in that tick.
            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;
            if (canEmitByInterval(emitter.spec, emitter, now)) {
                spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
            }
        }
        // Emitters whose text is no longer listed are dropped, and the arm's map is removed once
        // it is empty.
        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }
    }
}
