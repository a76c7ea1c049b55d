/*
 * Keeps per-arm particle state in static EnumMaps keyed by class_1306 and feeds two outputs: level
 * particles handed to the world by spawnEvent, and self-drawn billboard RenderParticles kept in
 * ACTIVE_RENDER_PARTICLES. Effect strings of the form particle(key=value, ...) are parsed into
 * ParticleScriptSpec. Definition effects become PassiveEmitters keyed by their trimmed text, are
 * gated by a TriggerContext built from player state and the action trackers, and spawn by pulse,
 * interval, rate or once per game tick. Spawned particles live in root or item render space, or in
 * world space, and a local particle can switch to world space through a two-step snapshot.
 * renderForArm advances an arm's particles before drawing them, and renderReleasedParticlesInWorld
 * draws the ones flagged for the world pass; setRenderRoot and onHandlerTick must have run first
 * so the root matrix and animation window are current.
 */
package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.LongConsumer;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_811;
import net.minecraft.class_9851;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.ModelPartAccessor;

/**
 * Emits and tracks Model Parts particles per arm, driven by animation playback and item definitions.
 *
 * All state here is static and kept per arm, with no locking, so every entry point must run on a
 * single thread. Each arm's emitters, timing and trigger history are independent of the other arm.
 *
 * Client-side particle state kept per arm. Each arm's list of live render particles is created on
 * first spawn, and RENDER_ROOT_INV holds that arm's inverse root transform, which may be absent.
 *
 * Per-hand camera state is kept in EnumMaps, so each hand measures its own frame-to-frame delta.
 * The first call for a hand always returns class_243.field_1353.
 */

public final class ModelPartsParticleSystem {
    /**
     * Bundles a spec with the clip time it was keyed at and a scale factor. Emitter code passes -1
     * as the time, while collectFromRange passes the keyframe time. The spawners bound scale with
     * method_15363 and limits 0 and 1, then multiply it into both the particle count and the
     * velocity, so an ActiveEmitter whose eased lifeScale is 0.5 halves both the number of
     * particles per event and their speed.
     */
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    /**
     * Snapshot of trigger state for one arm, built once per emit call by resolveTriggerContext.
     * The booleans feed matchesDefinitionTriggers and the event ids feed consumePulseEvents, which
     * fires only when an id is above the value the emitter last stored. That pairing lets a pulse
     * flag stay true for a short grace window while each emitter still reacts to a given pulse
     * only once.
     */
    private record TriggerContext(boolean jump, boolean landing, boolean walking, boolean sprinting, boolean swimming,
                                  boolean falling, float fallDistance, boolean attacking, boolean useItem, boolean mining,
                                  long jumpEventId, long landingEventId, long attackEventId, long miningEventId,
                                  long useItemEventId) {
        /**
         * Every flag false, every distance and event id zero. Used where no trigger state is
         * available.
         *
         * All flags are off and all ids are 0, so no id check can pass against an emitter's
         * initial 0.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0f,
                false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Per-arm edge detector stored in LAST_TRIGGER_STATE. The last* fields hold the previous
     * call's ground, attack-key and swing values so resolveTriggerContext can spot transitions.
     * Each *GraceTicks counter keeps a pulse flag true for a few calls, and each *EventId grows by
     * one per detected pulse and only returns to zero when resetArmPlayback removes the entry.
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

		/**
		 * Assigns the same values as the field initialisers; initialized=false makes the first
		 * resolveTriggerContext call take the seeding branch instead of the edge-detection branch.
		 */
		private TriggerRuntimeState() {
			this.initialized = false;
			this.lastOnGround = true;
			this.lastAttackKeyDown = false;
			this.lastSwinging = false;
			this.jumpGraceTicks = 0;
			this.landingGraceTicks = 0;
			this.attackGraceTicks = 0;
			this.miningGraceTicks = 0;
			this.jumpEventId = 0L;
			this.landingEventId = 0L;
			this.attackEventId = 0L;
			this.miningEventId = 0L;
		}
    }

    /**
     * Per-arm memory of the clip object and playback time seen by the last processed
     * onHandlerTick; those values become the start point of the next AnimationTriggerWindow.
     */
    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        /**
         * A sentinel that cannot match a world tick, so the first onHandlerTick call always runs.
         *
         * Starts at Long.MIN_VALUE, the same initial value PassiveEmitter uses for lastTick and
         * lastAnimationWindowSerial.
         */
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    /**
     * Timed emitter that runs for totalTicks game ticks measured in wall-clock seconds.
     * emitFromActiveEmittersRender adds frame dt to ageSeconds and drops the emitter once it
     * passes totalTicks / 20 seconds, with a floor of 0.05; totalTicks 30 therefore lasts 1.5 s.
     * accumulator carries the fractional particle count between frames, and lastEmitNanos backs
     * the interval gate.
     */
    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        /**
         * A totalTicks of zero or below becomes 1, so the lifetime used later can never be zero.
         */
        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * State for one definition effect string. lastTick starts at Long.MIN_VALUE so the first
     * per-tick check passes; the last*EventId fields start at 0 so the first tracker id of 1
     * counts as new; lastAnimationWindowSerial starts below any serial; lastEmitNanos 0 means
     * nothing was emitted yet, which canEmitByInterval treats as ready.
     */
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

    /**
     * Describes the span of clip time covered by the latest onHandlerTick for one arm, from
     * previousTimeSeconds to currentTimeSeconds. serial is bumped on every update so
     * consumeAnimationPulse can test each window once per emitter; clipChanged and looping tell it
     * how to treat the start of the span and a wrap past the clip end.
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

    /**
     * Cache key for PARTICLE_EMISSIVE_OVERLAY_TYPES. Record equality means one overlay render type
     * is built per combination of texture, blur and clamp, and later lookups with the same three
     * values reuse it.
     */
    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    /**
     * Tolerance for time and distance comparisons, such as emitForSeconds + EPS in the emitters
     * and the half-open window checks on animation time.
     */
    private static final float EPS = 1.0e-4f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    /**
     * Blur halo constants read by renderForArm: the halo is scaled by 1.08 + 0.08 × glow, its
     * alpha factor is 0.4 × (1 + 1.5 × glow), and its colour factor is 0.6 + 0.4 × glow capped at
     * 1. With glow 1 the halo is 1.16 times the particle size at full colour.
     */
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    private static final float EMISSIVE_BLUR_ALPHA = 0.4f;
    private static final float EMISSIVE_BLUR_COLOR = 0.6f;
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    /**
     * Default distance in blocks by which pushBehindLocalLayer moves a world preview away from the
     * camera; it is the spec default and the RenderParticle default, and the parser keeps custom
     * values between 0 and 0.05.
     */
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    /**
     * Render-space anchor offset for ghost releases; ghostAnchorRenderOffsetForArm copies it and
     * negates x for class_1306.field_6182 so one value serves both arms mirrored.
     */
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01;
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    /**
     * Upper bound on particles per event after count × eased t × scale is rounded; the parser also
     * caps the count key at 120.
     */
    private static final int MAX_PARTICLES_PER_EVENT = 120;
    /**
     * Remembers, per arm, the game tick already handled by onHandlerTick and the previous clip and
     * time.
     */
    private static final EnumMap<class_1306, PlaybackState> PLAYBACK = new EnumMap<>(class_1306.class);
    /**
     * PENDING holds events for one tick, PENDING_TICK names that tick and EMITTED_TICK records the
     * last tick already flushed; the emit methods flush only when PENDING_TICK equals the world
     * tick and EMITTED_TICK differs from it.
     */
    private static final EnumMap<class_1306, List<PendingParticleEvent>> PENDING = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> PENDING_TICK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> EMITTED_TICK = new EnumMap<>(class_1306.class);
    /**
     * Timed ActiveEmitters per arm; LAST_EMITTER_RENDER_NANOS on the next line is their frame
     * clock for dt.
     */
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Maps trimmed effect text to its PassiveEmitter for each arm; LAST_DEFINITION_EMITTER_NANOS
     * is their frame clock.
     */
    private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
    /**
     * Highest use and attack tracker epochs already turned into pulses for this arm; a tracker
     * epoch above the stored one produces one new pulse and replaces it.
     */
    private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    /**
     * Written by onHandlerTick through updateAnimationTriggerWindow and read by
     * consumeAnimationPulse.
     */
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    /**
     * LAST_SIM_ROOT and LAST_SIM_NANOS hold the root matrix and time of the previous
     * tickRenderParticles call, giving the root delta and dt for the next one.
     */
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Previous camera position, camera rotation and last camera-local turn per arm;
     * tickRenderParticles uses them to shift local particles against camera movement.
     */
    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    /**
     * Maps a lower-cased particle type id to the texture found in its definition JSON. Null values
     * are stored as well, and containsKey is checked before get, so failed lookups are not
     * repeated.
     */
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    /**
     * Frame count per first-frame texture, found once by probing for numbered files.
     */
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    /**
     * Face centres per baked model, keyed by object identity rather than equals, so each distinct
     * model object is sampled once.
     */
    private static final Map<Object, ItemModelFaceCenters> ITEM_MODEL_FACE_CACHE = new IdentityHashMap<>();
    /**
     * Latest root render matrix per arm. EXACT_INHAND_GHOST_ROOT, when set, takes precedence over
     * it for ghost-release anchoring.
     */
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    /**
     * Name of the source whose definition effects run for this arm: "render_bones" or
     * "compat_item:" plus the item key. A change of name resets the passive emitters.
     */
    private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft", "textures/particle/flame.png");
    /**
     * Built once during class initialisation through reflection; on any failure it falls back to
     * class_10799.field_56907, so the field holds a pipeline either way.
     */
    private static final RenderPipeline PARTICLE_EMISSIVE_OVERLAY_PIPELINE = createParticleEmissiveOverlayPipeline();
    private static final Map<ParticleEmissiveKey, class_1921> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    private ModelPartsParticleSystem() {
    }

    /**
     * Clears both halves of an arm's state: playback, triggers and emitters through
     * resetArmPlayback, then live particles and simulation history through purgeArmParticles. A
     * null arm does nothing.
     */
    public static void resetArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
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
        // Dropping the stored epochs means the next tracker epoch above 0 counts as a fresh pulse,
        // and dropping LAST_TRIGGER_STATE restarts event ids at 0; the passive emitters are
        // dropped in the same call, so new emitters also start comparing from 0.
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
        // Without LAST_SIM_ROOT and LAST_SIM_NANOS the next tickRenderParticles call uses the
        // default 1/60 s step and applies no root delta; without the camera entries the next
        // camera motion and turn are field_1353.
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
    public static void setRenderRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        // A private copy is stored so later changes to the caller's matrix do not move particles.
        // The inverse is computed once here and read by spawnEventFromRender, tickRenderParticles
        // and the camera motion helpers.
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    /**
     * Stores a copy of the matrix that resolveRenderRootBase and resolveRenderRootRenderDelta
     * prefer over RENDER_ROOT when releasing particles that ignore item rotation. Null input is
     * ignored.
     */
    public static void setExactInHandGhostRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

    /**
     * Per-tick hook from the pose handler: records the clip and time the handler reports and
     * rebuilds the arm's AnimationTriggerWindow. With particles disabled it clears the arm; with a
     * null client, world, arm or handler it returns without changing anything.
     */
    public static void onHandlerTick(class_310 client, class_1306 arm, PoseHandler handler) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null || client.field_1687 == null || arm == null || handler == null) {
            return;
        }

        // Several calls in one game tick, such as one per frame, are folded into the first: a
        // lastProcessedTick equal to the world tick returns early.
        long gameTick = client.field_1687.method_8510();
        PlaybackState state = PLAYBACK.computeIfAbsent(arm, ignored -> new PlaybackState());
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        // A stopped handler or a missing clip clears the remembered clip and time, the tick's
        // events, the timed emitters and the window, so no animation pulse can fire from stale
        // playback.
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
        // The window is built from the values stored on the previous tick before they are replaced
        // below; swapping these steps would make the window start and end at the same time.
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        // After the window update the arm's pending events and timed emitters are cleared together
        // with their frame clock, so the next frame's dt starts from the default step.
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);

        state.lastClip = clip;
        state.lastTime = currentTime;
    }

    /**
     * Flushes this tick's pending events as level particles placed from model parts. It runs at
     * most once per world tick per arm through the PENDING_TICK and EMITTED_TICK pair.
     */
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

        // Example: PENDING_TICK 500, world tick 500 and EMITTED_TICK 499 let the flush run and
        // record 500; a second call during tick 500 then returns at the next check.
        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.field_1687.method_8510()) {
            return;
        }
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }

        List<PendingParticleEvent> events = PENDING.get(arm);
        // An empty or missing list still marks the tick as emitted so the lookup is not repeated
        // during this tick.
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        class_746 player = client.field_1724;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        // The list is emptied so these events cannot spawn again, and only then is the tick
        // recorded as flushed.
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /** Runs the active emitters and this tick's pending events against render-bone transforms. */
    public static void emitPendingForRenderBones(class_310 client, class_1306 arm,
                                                 Map<String, Matrix4f> renderBoneTransforms) {
        // Bone-driven counterpart of emitPendingForParts: runs the timed emitters on every call,
        // then flushes the tick's pending events against render-bone matrices into
        // ACTIVE_RENDER_PARTICLES.
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // An active item animation whose entry sets disable_all_particles clears everything for
        // this arm, including live particles, before the null checks below.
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
        // Timed emitters run on every call, not once per tick, because they advance by wall-clock
        // dt; the pending-event gate after this applies only to keyed events.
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
                                                    Map<String, Matrix4f> renderBoneTransforms,
                                                    List<String> definitionEffects) {
        // Runs the item's definition effects each frame against the render-bone map. Each trimmed
        // effect string owns one PassiveEmitter; triggers gate it, then pulse, interval, rate or
        // once-per-tick mode decides how many events are spawned. Emitters whose strings are no
        // longer listed are dropped at the end.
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
        // Switching between this path and emitDefinitionForInHandItem changes the source key and
        // so resets the emitters and their frame clock before any effect runs.
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }
        // dt comes from the previous call's nanoTime, and the first call uses 1/60 s. A 16.7 ms
        // frame gives about 0.0167; the method_15363 call with limits 1/240 and 0.10 keeps dt in
        // that range, so a half-second stall counts as 0.10.
        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.10f);
        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, ignored -> new HashMap<>());
        // Collects every non-blank key seen in this call, including those whose spec fails to
        // parse, for the pruning step after the loop.
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_8510();
        TriggerContext triggerContext = resolveTriggerContext(client, arm);
        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                // A string that does not parse gets no emitter, so it is parsed again on each call
                // for as long as it stays in the list.
                ParticleScriptSpec spec = parseParticleSpec(effect);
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
            // Age grows before the trigger check, so emit_for counts from emitter creation even
            // while triggers are unmet. With emit_for 2 the emitter stops after 2 s plus EPS and
            // restarts only when its string leaves the list and comes back.
            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0.0f
                    && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }
            // When pulse triggers are configured, each consumed pulse spawns one event. If
            // hasOnlyPulseTriggers also holds, the continuous modes below are skipped.
            boolean pulseOnly = hasOnlyPulseTriggers(emitter.spec);
            // Example: jump plus walking has pulse triggers but is not pulse-only, so a jump
            // spawns one event here and the walking-gated interval, rate or per-tick mode below
            // also runs.
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                if (pulseOnly) {
                    continue;
                }
            }
            // Interval mode takes priority over rate: at most one event per allowed interval, and
            // the rate is not read for this spec.
            if (emitter.spec.emitIntervalSeconds > 0.0f) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                continue;
            }
            // Rate mode: rate × dt accumulates, whole units become events and the fraction carries
            // over. At rate 30 and dt 0.0167 the accumulator gains 0.5 per frame, giving one event
            // every second frame. method_15340 bounds the count to 0..24, and only that many are
            // subtracted.
            if (emitter.spec.ratePerSecond > 0.0f) {
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses > 0) {
                    emitter.accumulator -= pulses;
                    for (int i = 0; i < pulses; i++) {
                        spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                    }
                }
                continue;
            }
            // With no interval and no rate the emitter fires at most once per game tick;
            // canEmitByInterval with interval 0 returns true and only records the time.
            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;
            if (canEmitByInterval(emitter.spec, emitter, now)) {
                spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
            }
        }
        // Emitters whose keys were not in this call's list are removed, and an emptied map is
        // removed from DEFINITION_EMITTERS.
        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }
    }

	/**
	 * Same emitter flow as emitDefinitionForRenderBones, but particles are placed in the held
	 * item's render space given by itemRenderMatrix. Face-target specs are skipped here too;
	 * item_center and bone targets start at the centre sampled from the item's baked model.
	 */
	public static void emitDefinitionForInHandItem(class_310 client, class_1306 arm, class_1799 stack, Matrix4f itemRenderMatrix, List<String> definitionEffects) {
		if (!PunchyConfig.enableParticles()) {
			if (arm != null) {
				resetArm(arm);
			}
			return;
		}

		if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || itemRenderMatrix == null) {
			return;
		}

		// The key joins the stack's item id and method_7947 of the stack, so a change in either
		// resets this arm's passive emitters; a null or empty stack gives "empty".
		final String sourceKey = "compat_item:" + itemIdentityKey(stack);
		resetDefinitionEmittersIfSourceChanged(arm, sourceKey);

		if (definitionEffects == null || definitionEffects.isEmpty()) {
			DEFINITION_EMITTERS.remove(arm);
			LAST_DEFINITION_EMITTER_NANOS.remove(arm);
			return;
		}

		// The item matrix becomes the arm's render root, so tickRenderParticles measures item
		// movement between frames and RENDER_ROOT_INV maps into item space.
		setRenderRoot(arm, itemRenderMatrix);

		// Model lookup and face sampling run on every call; sampleItemModelFaceCenters caches by
		// model identity, so repeated frames with the same model reuse one result.
		Object bakedModel = resolveItemBakedModel(client, stack, arm);
		ItemModelFaceCenters faceCenters = sampleItemModelFaceCenters(bakedModel);

		long now = System.nanoTime();
		long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
		LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
		// Frame delta in seconds, clamped so stalls or very fast frames don't skew emission.
		float dt = last <= 0L ? (1.0F / 60.0F) : (float) ((now - last) / 1_000_000_000.0D);
		dt = class_3532.method_15363(dt, 1.0F / 240.0F, 0.1F);

		Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
		Set<String> activeKeys = new HashSet<>();
		class_746 player = client.field_1724;
		long gameTick = client.field_1687.method_8510();
		TriggerContext triggerContext = resolveTriggerContext(client, arm);

		for (String rawEffect : definitionEffects) {
			if (rawEffect == null || rawEffect.isBlank()) {
				continue;
			}

			String effect = rawEffect.trim();
			activeKeys.add(effect);

			// Emitter lookup, creation and age handling match emitDefinitionForRenderBones;
			// unparsable strings are retried each call here as well.
			PassiveEmitter emitter = emitters.get(effect);
			if (emitter == null) {
				ParticleScriptSpec spec = parseParticleSpec(effect);
				if (spec == null) {
					continue;
				}
				emitter = new PassiveEmitter(spec);
				emitters.put(effect, emitter);
			}
			// usesFaceTarget is true for face_center and all_faces targets, which this path does
			// not spawn.
			if (usesFaceTarget(emitter.spec)) {
				continue;
			}

			emitter.ageSeconds += dt;
			if (emitter.spec.emitForSeconds > 0.0F && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
				continue;
			}
			if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
				continue;
			}

			boolean pulseOnly = hasOnlyPulseTriggers(emitter.spec);
			boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
			// Pulse, interval, rate and per-tick modes follow the same order and rules as
			// emitDefinitionForRenderBones; only the spawn target, spawnEventForItemRender,
			// differs.
			if (pulseConfigured) {
				if (consumePulseEvents(emitter, arm, triggerContext)) {
					spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
				}
				if (pulseOnly) {
					continue;
				}
			}

			if (emitter.spec.emitIntervalSeconds > 0.0F) {
				if (canEmitByInterval(emitter.spec, emitter, now)) {
					spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
				}
				continue;
			}

			// Rate mode uses the same carry-over accumulator and the same 0..24 bound per call as
			// the bone path.
			if (emitter.spec.ratePerSecond > 0.0F) {
				emitter.accumulator += emitter.spec.ratePerSecond * dt;
				int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
				if (pulses > 0) {
					emitter.accumulator -= pulses;
					for (int i = 0; i < pulses; i++) {
						spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
					}
				}
				continue;
			}

			if (emitter.lastTick == gameTick) {
				continue;
			}
			emitter.lastTick = gameTick;
			if (canEmitByInterval(emitter.spec, emitter, now)) {
				spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
			}
		}

		if (!emitters.isEmpty()) {
			emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
			if (emitters.isEmpty()) {
				DEFINITION_EMITTERS.remove(arm);
			}
		}
	}

	/**
	 * Records sourceKey for the arm and, if a different key was recorded before, drops the passive
	 * emitters and their clock first. The first call for an arm only records.
	 */
	private static void resetDefinitionEmittersIfSourceChanged(class_1306 arm, String sourceKey) {
		if (arm == null || sourceKey == null) {
			return;
		}

		String last = ACTIVE_DEFINITION_SOURCE.get(arm);
		if (last != null && !last.equals(sourceKey)) {
			DEFINITION_EMITTERS.remove(arm);
			LAST_DEFINITION_EMITTER_NANOS.remove(arm);
		}
		ACTIVE_DEFINITION_SOURCE.put(arm, sourceKey);
	}

	/**
	 * Builds the TriggerContext for one arm from the player's movement, key states, the crosshair
	 * hit and the use, attack and mining trackers, and advances that arm's edge and grace state.
	 * It runs once per definition emit call, so grace windows count calls rather than game ticks.
	 */
	private static TriggerContext resolveTriggerContext(class_310 client, class_1306 arm) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || arm == null) {
			return TriggerContext.EMPTY;
		}

		class_746 player = client.field_1724;
		TriggerRuntimeState runtime = LAST_TRIGGER_STATE.computeIfAbsent(arm, key -> new TriggerRuntimeState());

		boolean onGround = player.method_24828();
		class_243 move = player.method_18798();
		// Example of the horizontal test: x velocity 0.01 with z 0 gives 0.0001, which is not
		// above the threshold, so the player is not moving; 0.02 gives 0.0004 and counts.
		double horizontalSq = move.field_1352 * move.field_1352 + move.field_1350 * move.field_1350;
		boolean movingHorizontal = horizontalSq > 0.0001D;

		// Walking excludes sprinting and swimming, and sprinting also needs horizontal motion, so
		// walking and sprinting are never true together.
		boolean swimming = player.method_5681() || player.method_5799();
		boolean sprinting = player.method_5624() && movingHorizontal;
		boolean walking = movingHorizontal && onGround && !sprinting && !swimming;

		// Falling needs three things: off the ground, vertical velocity below -0.03, and a
		// positive fall distance read from field_6017 and floored at 0.
		float fallDistance = Math.max(0.0F, (float) player.field_6017);
		boolean falling = !onGround && move.field_1351 < -0.03D && fallDistance > 0.0F;

		boolean attackKeyDown = client.field_1690 != null && client.field_1690.field_1886.method_1434();
		boolean useKeyDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
		// The crosshair hit decides whether the player aims at a block (hit type field_1332),
		// which gates continuous mining, and whether it aims at an entity that passes
		// isDamageableAttackTarget, which gates attack edges.
		class_239 hit = client.field_1765;
		boolean aimingBlock = hit != null && hit.method_17783() == class_239.class_240.field_1332;
		boolean aimingDamageableEntity = isDamageableAttackTarget(hit);

		// isMainArm compares the arm to method_6068; resolveHand maps the arm to a hand so use and
		// attack events recorded per hand can be matched to it.
		boolean isMainArm = arm == player.method_6068();
		class_1268 armHand = resolveHand(player, arm);
		// Continuous use needs the use key held and the player's active hand from method_6058 to
		// be this arm's hand.
		boolean usingItem = player.method_6115() && useKeyDown;
		class_1268 usedHand = usingItem ? player.method_6058() : null;
		boolean useItem = usingItem && usedHand == armHand;
		// The use tracker is only peeked, not consumed, so both arms see the same trigger; its
		// hand comes from the pending trigger, or from the last recorded hand when none is
		// pending.
		UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
		long useEpoch = UseActionTracker.peekEpoch();
		class_1268 useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
		boolean useHandMatches = useEventHand == armHand;

		class_1268 trackedAttackHand = AttackActionTracker.peekHand();
		long attackEpoch = AttackActionTracker.peekEpoch();
		// With no hand recorded by the attack tracker, only the main arm treats attack epochs as
		// its own.
		boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;

		// Continuous mining is limited to the main arm while the tracker reports mining and a
		// block is aimed at.
		boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;
		boolean jumpPulse = false;
		boolean landingPulse = false;
		boolean attackingPulse = false;
		boolean miningPulse = false;
		boolean useItemPulse = false;
		boolean attackTrackerPulse = false;
		// An attack epoch above the arm's stored one yields one pulse and is stored, so each epoch
		// pulses once per arm; this runs before the initialised check, so it also applies on the
		// first call.
		if (attackHandMatches) {
			long lastSeenAttackEpoch = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
			if (attackEpoch > lastSeenAttackEpoch) {
				attackTrackerPulse = true;
				LAST_ATTACK_TRIGGER_EPOCH.put(arm, attackEpoch);
			}
		}
		// MiningActionTracker.consumeTrigger is called only for the main arm; the && keeps the off
		// arm from consuming the main arm's trigger.
		boolean miningTrackerPulse = isMainArm && MiningActionTracker.consumeTrigger();

		if (runtime.initialized) {
			// Transitions open a short grace window so pulse triggers stay visible for a couple of calls.
			boolean jumpTransition = !onGround
				&& runtime.lastOnGround
				&& (move.field_1351 > 0.04D || (client.field_1690 != null && client.field_1690.field_1903.method_1434()));
			// Example with grace 2: the transition call sets grace to 2, reports a pulse and
			// leaves 1; the next call reports a pulse and leaves 0; the third reports none.
			// jumpEventId rises once, so an emitter still spawns only once.
			if (jumpTransition) {
				runtime.jumpEventId += 1L;
				runtime.jumpGraceTicks = 2;
			}
			if (runtime.jumpGraceTicks > 0) {
				jumpPulse = true;
				runtime.jumpGraceTicks--;
			}

			// Landing is the reverse edge. Its grace runs down only while on the ground; leaving
			// the ground again cancels what is left of it.
			boolean landingTransition = onGround && !runtime.lastOnGround;
			if (landingTransition) {
				runtime.landingEventId += 1L;
				runtime.landingGraceTicks = 2;
			}
			if (onGround && runtime.landingGraceTicks > 0) {
				landingPulse = true;
				runtime.landingGraceTicks--;
			} else if (!onGround) {
				runtime.landingGraceTicks = 0;
			}

			// An attack edge needs this arm's hand and a damageable target, plus either a swing
			// starting (field_6252 set now but not before) or the attack key going down; a tracker
			// epoch pulse opens the window on its own.
			boolean attackTransition = attackHandMatches
				&& ((player.field_6252 && !runtime.lastSwinging && aimingDamageableEntity)
					|| (attackKeyDown && !runtime.lastAttackKeyDown && aimingDamageableEntity));
			if (attackTransition || attackTrackerPulse) {
				runtime.attackEventId += 1L;
				runtime.attackGraceTicks = 2;
			}
			if (runtime.attackGraceTicks > 0) {
				attackingPulse = true;
				runtime.attackGraceTicks--;
			}

			// Mining pulses come only from the tracker trigger consumed above, not from key edges.
			if (miningTrackerPulse) {
				runtime.miningEventId += 1L;
				runtime.miningGraceTicks = 2;
			}
			if (runtime.miningGraceTicks > 0) {
				miningPulse = true;
				runtime.miningGraceTicks--;
			}

			// Use pulses come from tracker epochs: an epoch above the stored one marks a pulse and
			// is stored.
			if (useHandMatches) {
				long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
				if (useEpoch > lastSeenEpoch) {
					useItemPulse = true;
					LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
				}
			}
		} else {
			// First call for this arm: previous ground and key values are only defaults, so no
			// jump, landing or key-edge pulse is derived. Tracker pulses still count, with a grace
			// of 1 that this call already uses up.
			runtime.initialized = true;

			if (attackTrackerPulse) {
				runtime.attackEventId += 1L;
				runtime.attackGraceTicks = 1;
				attackingPulse = true;
			}
			if (miningTrackerPulse) {
				runtime.miningEventId += 1L;
				runtime.miningGraceTicks = 1;
				miningPulse = true;
			}

			if (useHandMatches) {
				long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
				if (useEpoch > lastSeenEpoch) {
					useItemPulse = true;
					LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
				}
			}
		}

		// Stored after all edge checks so the next call compares against this call's values.
		runtime.lastOnGround = onGround;
		runtime.lastAttackKeyDown = attackKeyDown;
		runtime.lastSwinging = player.field_6252;

		// Pulse flags are folded into the continuous mining and use flags, so a spec gated on
		// mining or use also matches during their pulses.
		mining = mining || miningPulse;
		useItem = useItem || useItemPulse;

		// useItemEventId carries the tracker epoch only on a pulse call and 0 otherwise, so
		// consumePulseEvents sees a new id once per epoch.
		long useItemEventId = useItemPulse ? useEpoch : 0L;

		return new TriggerContext(
			jumpPulse,
			landingPulse,
			walking,
			sprinting,
			swimming,
			falling,
			fallDistance,
			attackingPulse,
			useItem,
			mining,
			runtime.jumpEventId,
			runtime.landingEventId,
			runtime.attackEventId,
			runtime.miningEventId,
			useItemEventId
		);
	}

	/**
	 * True only for a class_3966 hit whose entity is non-null and passes all four checks below:
	 * method_5805 true, method_7325 false, method_5732 true and method_5655 false. Other hit
	 * types, misses and null give false.
	 */
	private static boolean isDamageableAttackTarget(class_239 hit) {
		if (hit instanceof class_3966 entityHit) {
			class_1297 entity = entityHit.method_17782();
			if (entity == null) {
				return false;
			}
			if (!entity.method_5805() || entity.method_7325()) {
				return false;
			}
			if (!entity.method_5732()) {
				return false;
			}
			return !entity.method_5655();
		}
		return false;
	}

	/**
	 * Maps an arm to a hand: the arm equal to method_6068 gets field_5808 and the other gets
	 * field_5810. With field_6183 as main arm, field_6182 maps to field_5810. Null input gives
	 * field_5808.
	 */
	private static class_1268 resolveHand(class_746 player, class_1306 arm) {
		if (player == null || arm == null) {
			return class_1268.field_5808;
		}
		boolean mainRight = player.method_6068() == class_1306.field_6183;
		if (arm == class_1306.field_6183) {
			return mainRight ? class_1268.field_5808 : class_1268.field_5810;
		}
		return mainRight ? class_1268.field_5810 : class_1268.field_5808;
	}

	/**
	 * True when the arm's active custom item animation entry has disable_all_particles equal to
	 * Boolean.TRUE; a null entry, a null flag or a null arm gives false.
	 */
	private static boolean isParticleSuppressedByActiveItemAnimation(class_1306 arm) {
		if (arm == null) {
			return false;
		}
		PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
		return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
	}

	/**
	 * Decides whether the spec's non-animation triggers hold for the context. Specs with no
	 * triggers, and null input, pass. In any-mode one configured trigger is enough; otherwise
	 * every configured trigger must hold. Animation triggers are not tested here: they count in
	 * hasDefinitionTriggers but fire through consumeAnimationPulse.
	 */
	private static boolean matchesDefinitionTriggers(class_310 client, ParticleScriptSpec spec, TriggerContext context) {
		if (spec == null || context == null) {
			return true;
		}
		if (!hasDefinitionTriggers(spec)) {
			return true;
		}

		if (spec.triggerModeAny) {
			boolean anyConfigured = false;
			boolean anyMatched = false;

			if (spec.triggerJump) {
				anyConfigured = true;
				anyMatched |= context.jump;
			}
			if (spec.triggerLanding) {
				anyConfigured = true;
				anyMatched |= context.landing;
			}
			if (spec.triggerWalking) {
				anyConfigured = true;
				anyMatched |= context.walking;
			}
			if (spec.triggerSprinting) {
				anyConfigured = true;
				anyMatched |= context.sprinting;
			}
			if (spec.triggerSwimming) {
				anyConfigured = true;
				anyMatched |= context.swimming;
			}
			// Falling matches when falling and fallDistance + EPS reaches the minimum; with a
			// minimum of 3, a distance of 2.9999 passes because 2.9999 + 0.0001 equals 3.
			if (spec.triggerFalling) {
				anyConfigured = true;
				anyMatched |= context.falling && (context.fallDistance + EPS) >= spec.triggerFallingMinBlocks;
			}
			if (spec.triggerAttacking) {
				anyConfigured = true;
				anyMatched |= context.attacking;
			}
			if (spec.triggerUseItem) {
				anyConfigured = true;
				anyMatched |= context.useItem;
			}
			if (spec.triggerMining) {
				anyConfigured = true;
				anyMatched |= context.mining;
			}
			if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty()) {
				anyConfigured = true;
				anyMatched |= matchesBiomeNames(client, spec.triggerBiomeNames);
			}
			// A spec whose only trigger is an animation trigger configures nothing in this list,
			// so it passes here and is gated by the animation pulse alone.
			return !anyConfigured || anyMatched;
		}

		// All-mode: the first configured trigger that does not hold rejects the spec.
		if (spec.triggerJump && !context.jump) {
			return false;
		}
		if (spec.triggerLanding && !context.landing) {
			return false;
		}
		if (spec.triggerWalking && !context.walking) {
			return false;
		}
		if (spec.triggerSprinting && !context.sprinting) {
			return false;
		}
		if (spec.triggerSwimming && !context.swimming) {
			return false;
		}
		if (spec.triggerFalling) {
			if (!context.falling) {
				return false;
			}
			if ((context.fallDistance + EPS) < spec.triggerFallingMinBlocks) {
				return false;
			}
		}
		if (spec.triggerAttacking && !context.attacking) {
			return false;
		}
		if (spec.triggerUseItem && !context.useItem) {
			return false;
		}
		if (spec.triggerMining && !context.mining) {
			return false;
		}
		// Biomes are tested last because the lookup reads the world at the player's block.
		if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty() && !matchesBiomeNames(client, spec.triggerBiomeNames)) {
			return false;
		}

		return true;
	}

	/**
	 * True when the biome at the player's block matches any target. Names arrive lower-cased from
	 * parseNameSet. An entry starting with # is read as a tag id, others as a biome id; entries
	 * that method_12829 rejects with null are skipped. No match, or a missing player or world,
	 * gives false.
	 */
	private static boolean matchesBiomeNames(class_310 client, Set<String> targets) {
		if (client == null || client.field_1687 == null || client.field_1724 == null || targets == null || targets.isEmpty()) {
			return false;
		}

		class_1937 level = client.field_1687;
		class_2338 pos = client.field_1724.method_24515();
		class_6880<class_1959> holder = level.method_23753(pos);

		for (String entry : targets) {
			if (entry == null || entry.isBlank()) {
				continue;
			}
			String trimmed = entry.trim();
			// A leading '#' names a biome tag rather than a single biome.
			if (trimmed.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
				if (tagId != null) {
					class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
					if (holder.method_40220(tag)) {
						return true;
					}
				}
				continue;
			}

			class_2960 parsed = class_2960.method_12829(trimmed);
			if (parsed != null) {
				class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, parsed);
				if (holder.method_40225(key)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when any trigger is configured, an animation trigger or a non-empty biome set included;
	 * false makes matchesDefinitionTriggers pass immediately.
	 */
	private static boolean hasDefinitionTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		return spec.triggerJump
			|| spec.triggerLanding
			|| spec.triggerWalking
			|| spec.triggerSprinting
			|| spec.triggerSwimming
			|| spec.triggerFalling
			|| spec.triggerAttacking
			|| spec.triggerUseItem
			|| spec.triggerMining
			|| spec.hasAnimationTrigger()
			|| (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
	}

	/**
	 * True when pulse triggers exist and none of the continuous ones do. Mining counts in both
	 * groups, so a spec with mining is never pulse-only and keeps running its continuous modes
	 * while mining lasts.
	 */
	private static boolean hasOnlyPulseTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		boolean hasPulse = hasAnyPulseTriggers(spec);
		if (!hasPulse) {
			return false;
		}

		boolean hasContinuous = spec.triggerWalking
			|| spec.triggerSprinting
			|| spec.triggerSwimming
			|| spec.triggerFalling
			|| spec.triggerMining
			|| (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
		return !hasContinuous;
	}

	/**
	 * Jump, landing, attack, use, mining and a complete animation trigger count as pulse sources.
	 */
	private static boolean hasAnyPulseTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		return spec.triggerJump
			|| spec.triggerLanding
			|| spec.triggerAttacking
			|| spec.triggerUseItem
			|| spec.triggerMining
			|| spec.hasAnimationTrigger();
	}

    /**
     * Returns true when any configured pulse kind has a new event since this emitter last saw one.
     * Every branch is evaluated without short-circuit, so all ids that advanced are stored in one
     * call; several simultaneous pulses still yield one true and so one spawned event.
     */
    private static boolean consumePulseEvents(
            PassiveEmitter emitter,
            class_1306 hand,
            TriggerContext context
    ) {
        if (emitter == null || context == null || emitter.spec == null) {
            return false;
        }

        boolean emit = false;

        // Example: context jumpEventId 3 with stored 2 fires and stores 3; during the remaining
        // grace call the flag is still true but 3 is not above 3.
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
        // Use has no flag test: useItemEventId is non-zero only on the pulse call, so the id
        // comparison alone detects a new use.
        if (emitter.spec.triggerUseItem && context.useItemEventId > emitter.lastUseItemEventId) {
            emitter.lastUseItemEventId = context.useItemEventId;
            emit = true;
        }
        if (consumeAnimationPulse(emitter, hand)) {
            emit = true;
        }

        return emit;
    }

    /**
     * Fires at most once per window per emitter, when the clip named by the spec crossed its
     * timecode during the window. The serial is stored before the name test, so a window playing
     * another clip is also used up for this emitter.
     */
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
        emitter.lastAnimationWindowSerial = window.serial;

        // Names are compared case-insensitively after trimming the wanted name; a blank name on
        // either side never matches.
        String wantedName = emitter.spec.triggerAnimationName == null ? "" : emitter.spec.triggerAnimationName.trim();
        String currentName = window.currentClipName == null ? "" : window.currentClipName;
        if (wantedName.isBlank() || currentName.isBlank() || !wantedName.equalsIgnoreCase(currentName)) {
            return false;
        }

        // The timecode is bounded to the clip length with method_15363, so a timecode past the end
        // fires at the end of the clip.
        float targetTime = class_3532.method_15363(emitter.spec.triggerAnimationTimecode, 0.0F, Math.max(0.0F, window.clipLengthSeconds));
        float start = window.previousTimeSeconds;
        float end = window.currentTimeSeconds;
        // On a clip change the start moves just below zero, so a timecode of 0 counts in the first
        // window.
        if (window.clipChanged) {
            start = -EPS;
        }

        // A looping clip that wrapped has end before start; the target then fires in the tail from
        // start to clip end or in the head from 0 to end. Example with length 2, previous 1.9 and
        // current 0.1: timecode 1.95 matches the tail, 0.05 the head, 1.0 neither.
        if (window.looping && end + EPS < start && window.clipLengthSeconds > EPS) {
            boolean tail = targetTime > start + EPS && targetTime <= window.clipLengthSeconds + EPS;
            boolean head = targetTime >= -EPS && targetTime <= end + EPS;
            return tail || head;
        }

        // Without a wrap the window is half-open, start excluded and end included with EPS slack,
        // so a timecode on a boundary between two windows fires in only one of them.
        return targetTime > start + EPS && targetTime <= end + EPS;
    }

    /**
     * Overwrites the arm's window to span from the previous tick's time to currentTime. A null
     * hand or clip removes it.
     */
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
        // A new window starts at serial 0 and this makes it 1, so consumeAnimationPulse can reject
        // a serial of 0 or less as never filled.
        window.serial++;
        window.active = true;
        window.currentClipName = currentClip.getName();
        window.currentTimeSeconds = currentTime;
        // Clips are compared by identity; a different clip object restarts the span at -EPS so its
        // time from zero is covered.
        window.previousTimeSeconds = previousClip != currentClip ? -EPS : previousTime;
        window.clipLengthSeconds = Math.max(0.0F, currentClip.getLength());
        window.looping = currentClip.isLoop();
        window.clipChanged = previousClip != currentClip;
    }

    /**
     * Interval gate for passive emitters; the lambda writes the emit time back into the emitter
     * when the gate opens.
     */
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

    /**
     * Same gate for timed emitters, writing into ActiveEmitter.lastEmitNanos.
     */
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

    /**
     * Returns true and records nowNanos when emission is allowed. A non-positive interval always
     * allows. Otherwise the interval in nanoseconds, at least 1, must have passed since
     * lastEmitNanos, and a lastEmitNanos of 0 or below counts as no earlier emission. Example:
     * 0.25 s is 250,000,000 ns, so after an emit at T the next is allowed from T plus that.
     */
    private static boolean canEmitByInterval(
            float intervalSeconds,
            long nowNanos,
            long lastEmitNanos,
            LongConsumer setter
    ) {
        if (intervalSeconds <= 0.0F) {
            if (setter != null) {
                setter.accept(nowNanos);
            }
            return true;
        }

        long intervalNanos = (long) Math.max(1.0F, intervalSeconds * 1_000_000_000.0F);
        if (lastEmitNanos > 0L && nowNanos - lastEmitNanos < intervalNanos) {
            return false;
        }
        if (setter != null) {
            setter.accept(nowNanos);
        }
        return true;
    }

    /**
     * Advances every timed emitter of the hand by wall-clock dt and spawns render particles from
     * it. Iterates backwards so removing null or expired emitters does not skip entries.
     */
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
        float dt = last <= 0L
                ? (1.0F / 60.0F)
                : (float) ((now - last) / 1_000_000_000.0D);
        dt = class_3532.method_15363(dt, 1.0F / 240.0F, 0.1F);

        for (int i = emitters.size() - 1; i >= 0; i--) {
            ActiveEmitter emitter = emitters.get(i);
            if (emitter == null || emitter.spec == null) {
                emitters.remove(i);
                continue;
            }

            emitter.ageSeconds += dt;
            // Lifetime is totalTicks / 20 seconds with a 0.05 s floor, since one game tick lasts
            // 0.05 s.
            float totalSeconds = Math.max(0.05F, emitter.totalTicks / 20.0F);
            if (emitter.ageSeconds > totalSeconds + EPS) {
                emitters.remove(i);
                continue;
            }

            float progress = class_3532.method_15363(emitter.ageSeconds / totalSeconds, 0.0F, 1.0F);
            // lifeScale fades output over the emitter's life with emit_ease, unless
            // emit_full_animation keeps it at 1. It scales the count and velocity of each event
            // and, in rate mode, the rate itself.
            float lifeScale = emitter.spec.emitFullAnimation ? 1.0F : applyEase(emitter.spec.emitEase, progress);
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

            // Example: rate 40, lifeScale 0.5 and dt 0.05 add 1.0 and give one event; the whole
            // floor of the accumulator is spawned in this call.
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

    /**
     * Per-frame draw for one arm in its own pass: first advances the arm's particles with
     * tickRenderParticles, then draws local particles through the given pose and world-space
     * particles not flagged for the world pass. Up to three billboards per particle are drawn:
     * base, emissive overlay and blur halo.
     */
    public static void renderForArm(
            class_310 client,
            class_1306 hand,
            class_4597 vertexConsumers,
            class_4587 matrices,
            int packedLight
    ) {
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
        // Ticking happens here, so the arm's particles advance only while this method is called
        // for it.
        tickRenderParticles(client, hand);

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(hand);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        // A missing game renderer, camera, position or rotation skips drawing after the particles
        // have already advanced.
        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return;
        }
        Quaternionf cameraRot = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_19326();

        // Queried once per frame and reused; it changes whether billboards face the camera and how
        // release positions are converted.
        boolean shaderPackInUse = isShaderPackInUse();

        for (RenderParticle particle : particles) {
            // Particles created in world space carry the world-pass flag and are drawn by
            // renderReleasedParticlesInWorld; particles switched from local space keep the flag
            // off and are drawn here in the world branch.
            if (particle == null || (particle.renderInWorldPass && !particle.localSpace)) {
                continue;
            }

            // ageTicks is a float, so progress is continuous: a particle with totalTicks 22 (life
            // 1.1 s) at age 11 is at 0.5 before easing.
            float progress = particle.totalTicks <= 1 ? 1.0F : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0F, 1.0F);
            float eased = applyEase(particle.ease, progress);
            float size = class_3532.method_16439(eased, particle.sizeStart, particle.sizeEnd);
            float alpha = class_3532.method_16439(eased, particle.alphaStart, particle.alphaEnd);

            // Nearly invisible particles are skipped before any light or texture lookup.
            if (size <= 0.0001F || alpha <= 0.0010F) {
                continue;
            }

            class_4587 worldStack = new class_4587();
            Vector3f renderPos;
            // Local particles are in the arm's pose space and are placed by the current pose; with
            // ignoreItemRotationForLayer only the pose's translation and scale are used.
            if (particle.localSpace) {
                renderPos = particle.ignoreItemRotationForLayer
                        ? renderPointIgnoringPoseRotation(matrices.method_23760().method_23761(), particle.position, cameraRot, shaderPackInUse)
                        : transformRenderPoint(matrices.method_23760().method_23761(), particle.position);
                worldStack.method_46416(renderPos.x, renderPos.y, renderPos.z);
                // Face the camera unless a shader pack is active; particles pending world release always face it.
                if (!shaderPackInUse || particle.pendingWorldRelease) {
                    worldStack.method_22907(cameraRot);
                }
                // Also stores a world-space snapshot for a particle awaiting release; the switch
                // to world space happens on the next tick.
                tryReleaseParticleFromRenderedPose(client, hand, particle, matrices, cameraPos, cameraRot, renderPos, shaderPackInUse);
                // A local particle awaiting release that is also flagged for the world pass, and
                // whose delay is over or a shader pack is active, is left to the world pass
                // instead of being drawn here.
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
                // World-space particles are drawn relative to the camera position.
                class_243 delta = particle.position.method_1020(cameraPos);
                renderPos = new Vector3f((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350);
                worldStack.method_46416(renderPos.x, renderPos.y, renderPos.z);
                if (!shaderPackInUse) {
                    worldStack.method_22907(cameraRot);
                }
            }

            // Non-finite positions from degenerate matrices are skipped rather than emitted as
            // vertices.
            if (!isFinite(renderPos)) {
                continue;
            }

            class_2960 baseTexture = particle.texture != null ? particle.texture : DEFAULT_PARTICLE_TEXTURE;
            class_2960 texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
            // Light is sampled from the world, then raised by the particle's full-bright, percent
            // and daytime settings.
            int sampledLight = resolveParticleWorldLight(client, particle, hand, cameraPos, renderPos, packedLight);
            int light = resolveParticleLight(client, particle, sampledLight);
            float baseRed = class_3532.method_15363(particle.red, 0.0F, 1.0F);
            float baseGreen = class_3532.method_15363(particle.green, 0.0F, 1.0F);
            float baseBlue = class_3532.method_15363(particle.blue, 0.0F, 1.0F);

            // Locked particles get only the full-bright glow overlay, and only when glow is
            // enabled.
            if (particle.lockInModel) {
                if (PunchyConfig.enableModelPartsGlow()) {
                    class_1921 lockType = emissiveOverlayRenderType(texture, shaderPackInUse, false, particle.emissiveClamp);
                    class_4588 lockConsumer = vertexConsumers.getBuffer(lockType);
                    // Full block and sky light, so this quad ignores the
                    // sampled light.
                    addBillboardQuad(
                            worldStack.method_23760(),
                            lockConsumer,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            size,
                            alpha,
                            class_765.field_32767,
                            baseRed,
                            baseGreen,
                            baseBlue
                    );
                }
                continue;
            }

            // The emissive overlay needs glow enabled, a full-bright or daytime-bright particle,
            // and either no light percent (negative) or one of about 100.
            boolean dayFullBrightActive = isFullDayLightActive(client, particle);
            boolean allowEmissiveOverlay = PunchyConfig.enableModelPartsGlow()
                    && (particle.fullBright || dayFullBrightActive)
                    && (particle.lightPercent < 0.0F || particle.lightPercent >= 99.999F)
                    && !particle.lockInModel;
            // At strength 100 without blur the overlay replaces the base quad, so only the
            // full-bright quad is drawn.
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
                // Example: strength 10 gives base 0.667 and no glow; 50 gives base 1 and glow
                // 35/85, about 0.41; 100 gives base 1 and glow 1.
                float emissiveBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissiveGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissiveBase > 0.0F || emissiveGlow > 0.0F) {
                    float colorScale = Math.min(1.0F, emissiveBase);
                    float red = class_3532.method_15363(baseRed * colorScale, 0.0F, 1.0F);
                    float green = class_3532.method_15363(baseGreen * colorScale, 0.0F, 1.0F);
                    float blue = class_3532.method_15363(baseBlue * colorScale, 0.0F, 1.0F);
                    // When the base quad is drawn too, the overlay adds 55% of the particle alpha
                    // on top of it.
                    float overlayAlpha = emissiveOnlyPass ? alpha : Math.min(1.0F, alpha * 0.55F);
                    class_1921 emissiveType = emissiveOverlayRenderType(texture, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp);
                    class_4588 emissiveConsumer = vertexConsumers.getBuffer(emissiveType);
                    addBillboardQuad(
                            worldStack.method_23760(),
                            emissiveConsumer,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            size,
                            overlayAlpha,
                            class_765.field_32767,
                            red,
                            green,
                            blue
                    );
                }
                if (particle.emissiveBlur && emissiveGlow > 0.0F) {
                    float red = class_3532.method_15363(baseRed * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    float green = class_3532.method_15363(baseGreen * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    float blue = class_3532.method_15363(baseBlue * Math.min(1.0F, emissiveBase), 0.0F, 1.0F);
                    // Example with glow 0.41: boost about 1.62, halo scale about 1.11, colour
                    // factor about 0.76 and halo alpha about 0.65 × alpha.
                    float glowBoost = 1.0F + (emissiveGlow * 1.5F);
                    float blurScale = EMISSIVE_BLUR_SCALE + (emissiveGlow * 0.08F);
                    float blurColor = Math.min(1.0F, EMISSIVE_BLUR_COLOR + (emissiveGlow * 0.4F));
                    float blurAlpha = Math.min(1.0F, alpha * EMISSIVE_BLUR_ALPHA * glowBoost);
                    float blurRed = class_3532.method_15363(red * blurColor, 0.0F, 1.0F);
                    float blurGreen = class_3532.method_15363(green * blurColor, 0.0F, 1.0F);
                    float blurBlue = class_3532.method_15363(blue * blurColor, 0.0F, 1.0F);
                    // The halo copies the pose and normal matrices and then scales about the
                    // particle position, because the quad is centred on the stack's origin.
                    class_4587 blurStack = new class_4587();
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
                            class_765.field_32767,
                            blurRed,
                            blurGreen,
                            blurBlue
                    );
                }
            }
        }
    }

    /**
     * World pass for both arms: draws particles flagged for the world pass that are in world
     * space, plus a preview of local particles queued for release whose snapshot is ready and
     * which asked to be previewed behind the local layer. Locked particles are never drawn here,
     * and billboards here face the camera with or without a shader pack.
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

        for (class_1306 arm : class_1306.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                if (particle == null || !particle.renderInWorldPass || particle.lockInModel) {
                    continue;
                }
                // Queued in-hand releases can be temporarily world-drawn before local-space switch.
                boolean previewBehindLocal = particle.localSpace
                    && particle.pendingWorldRelease
                    && particle.pendingReleaseSnapshotReady
                    && particle.worldPreviewBehindLocal;
                // Other local particles belong to renderForArm.
                if (particle.localSpace && !previewBehindLocal) {
                    continue;
                }

                float t = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
                float eased = applyEase(particle.ease, t);
                float size = class_3532.method_16439(eased, particle.sizeStart, particle.sizeEnd);
                float alpha = class_3532.method_16439(eased, particle.alphaStart, particle.alphaEnd);
                if (size <= 0.0001f || alpha <= 0.001f) {
                    continue;
                }

                // A preview uses the snapshot's world position and is pushed slightly away from
                // the camera so the local copy drawn by renderForArm stays in front of it.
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

                // Occlusion is tested at the final, pushed position.
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                class_243 rel = worldPos.method_1020(cameraPos);
                Vector3f renderPos = new Vector3f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350);
                if (!isFinite(renderPos)) {
                    continue;
                }

                class_4587 worldPose = new class_4587();
                worldPose.method_46416(renderPos.x, renderPos.y, renderPos.z);
                worldPose.method_22907(cameraRot);

                class_2960 baseTexture = particle.texture != null ? particle.texture : DEFAULT_PARTICLE_TEXTURE;
                class_2960 texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
                // Sample world light, then apply the particle's own light settings.
                int worldLight = resolveParticleWorldLight(client, particle, arm, cameraPos, renderPos, 0);
                // The fallback passed to the sampler is 0, so a failed lookup starts from zero
                // light before the particle's own settings.
                int light = resolveParticleLight(client, particle, worldLight);
                float red = class_3532.method_15363(particle.red, 0.0f, 1.0f);
                float green = class_3532.method_15363(particle.green, 0.0f, 1.0f);
                float blue = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
                boolean dayFullBrightActive = isFullDayLightActive(client, particle);
                boolean canUseEmissiveOverlay = PunchyConfig.enableModelPartsGlow()
                    && (particle.fullBright || dayFullBrightActive)
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                // Same emissive rules as renderForArm, without the lockInModel term because locked
                // particles were skipped, and without the blur halo.
                boolean emissiveOnly = canUseEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;

                if (!emissiveOnly) {
                    // Base pass respects configured lighting options.
                    class_4588 vc = bufferSource.getBuffer(class_1921.method_23580(texture));
                    addBillboardQuad(worldPose.method_23760(), vc, new Vector3f(0.0f, 0.0f, 0.0f), size, alpha, light, red, green, blue);
                }

                if (canUseEmissiveOverlay) {
                    // Emissive overlay pass, scaled by the particle's emission strength.
                    float emitMul = emissionToBaseIntensity(particle.emissiveStrength);
                    float emitGlowMul = emissionToExtraGlow(particle.emissiveStrength);
                    if (emitMul > 0.0f || emitGlowMul > 0.0f) {
                        float tint = Math.min(1.0f, emitMul);
                        float er = class_3532.method_15363(red * tint, 0.0f, 1.0f);
                        float eg = class_3532.method_15363(green * tint, 0.0f, 1.0f);
                        float eb = class_3532.method_15363(blue * tint, 0.0f, 1.0f);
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
                        // Full block and sky light, so the overlay
                        // ignores world light.
                        addBillboardQuad(worldPose.method_23760(), emissiveBuffer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveAlpha, class_765.field_32767, er, eg, eb);
                    }
                }
            }
        }

    }

    /**
     * Collects effects keyed in the clip between from (excluded) and to (included), with EPS
     * slack. Example from 0.5 to 1.0: a key at 0.5 is skipped since 0.5 is below 0.5 + EPS, a key
     * at 1.0 is kept. A span that runs backwards returns nothing, and unparsable effects are
     * dropped.
     */
    private static void collectFromRange(AnimationClip clip, float from, float to, List<PendingParticleEvent> out) {
        if (clip == null || out == null || to + EPS < from) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(to)) {
            float time = entry.getKey();
            if (time < from + EPS || time > to + EPS) {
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
     * Spawns level particles for one event at a model part of the player's arm. The count is count
     * × eased t × scale, rounded and capped, and the chance roll cancels the whole event rather
     * than single particles.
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
        // Example: count 10, linear t 1 and scale 0.5 give 5; t 0.04 gives 0.4, which rounds to 0
        // and spawns nothing.
        int count = class_3532.method_15340(Math.round(spec.count * combined), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }
        // A roll from the world random's method_43057 above chance skips the event; chance 1 skips
        // the roll, so no random value is drawn.
        if (spec.chance < 1.0f && client.field_1687.field_9229.method_43057() > spec.chance) {
            return;
        }

        // Ids that do not parse, are unknown or are not a class_2394 fall back to
        // class_2398.field_11205.
        class_2394 particle = resolveParticle(spec.typeId);
        class_243 base = resolveBoneBase(player, arm, partLookup, spec.boneName);
        // Offset and velocity are given along the player's right, up and forward axes; velocity is
        // scaled by the same factor as the count.
        class_243 offset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        class_243 velocity = applyBasis(player, arm, new Vector3f(spec.velocity).mul(combined));
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        for (int i = 0; i < count; i++) {
            double sx = base.field_1352 + offset.field_1352 + randomSpread(client, spread.field_1352);
            double sy = base.field_1351 + offset.field_1351 + randomSpread(client, spread.field_1351);
            double sz = base.field_1350 + offset.field_1350 + randomSpread(client, spread.field_1350);
            // Velocity jitter is a quarter of the position spread on each axis.
            double vx = velocity.field_1352 + randomSpread(client, spread.field_1352 * 0.25);
            double vy = velocity.field_1351 + randomSpread(client, spread.field_1351 * 0.25);
            double vz = velocity.field_1350 + randomSpread(client, spread.field_1350 * 0.25);
            client.field_1687.method_8406(particle, sx, sy, sz, vx, vy, vz);
        }
    }

    /**
     * Creates RenderParticles for one event at a render bone. When the bone has a matrix,
     * particles are created in root-local space, where offsets are in sixteenths of a block;
     * otherwise they are created in world space around a camera-based hand point. Locked specs
     * need the local path and are dropped otherwise.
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
        int count = class_3532.method_15340(Math.round(spec.count * combined), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }
        if (spec.chance < 1.0f) {
            float roll = client.field_1687.field_9229.method_43057();
            if (roll > spec.chance) {
                return;
            }
        }

        // Bone lookup tries the exact name, then a case-insensitive match, then a grip or item
        // bone on the arm's side; no match leaves both transforms null.
        String resolvedBoneName = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = resolvedBoneName == null ? null : renderBoneTransforms.get(resolvedBoneName);
        // The bone matrix is expressed relative to the arm's root when an inverse root is stored;
        // otherwise the bone matrix itself is treated as local.
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        Matrix4f localTransform = toLocalBoneTransform(boneTransform, invRoot);

        // Hand point in front of the camera, or from the player's look basis when no camera is
        // available.
        class_243 handFallback = resolveHandFallback(client, player, arm);
        class_243 base = resolveRenderBoneBase(client, player, handFallback, boneTransform, localTransform, arm, spec.projectionMode);
        if (base == null) {
            return;
        }

        // A non-finite base, or one whose method_1022 to the hand point exceeds 8.0, is replaced
        // by the hand point.
        if (!isFinite(base)) {
            base = handFallback;
        } else if (handFallback != null && base.method_1022(handFallback) > 8.0) {
            base = handFallback;
        }
        Vector3f renderOffset = effectiveParticleOffset(spec, arm, spec.offsetSpace);
        // World-path offset and velocity; a missing or unknown space means bone for offsets and
        // world for velocity.
        class_243 offset = applyRenderBasis(client, boneTransform, localTransform, renderOffset, player, arm, spec.offsetSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
        class_243 velocity = applyRenderBasis(client, boneTransform, localTransform, new Vector3f(spec.velocity).mul(combined), player, arm, spec.velocitySpace, true, handFallback, spec.projectionMode, false);
        // Null or non-finite results become field_1353 so one bad matrix does not spread into
        // every particle.
        if (offset == null || !isFinite(offset)) {
            offset = class_243.field_1353;
        }
        if (velocity == null || !isFinite(velocity)) {
            velocity = class_243.field_1353;
        }
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);
        class_2960 customTexture = resolveCustomParticleTexture(spec);
        Vector3f customTint = resolveCustomParticleTint(spec);
        // Example: lifetime 1.1 s gives 22 ticks; locked particles get Integer.MAX_VALUE, so they
        // effectively stay until replaced or cleared.
        int total = spec.lockInModel
            ? Integer.MAX_VALUE
            : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0f));
        // Locked particles keep their start size and alpha, lose no speed to drag (factor 1), get
        // no gravity and move linearly.
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0f : spec.drag;
        float gravity = spec.lockInModel ? 0.0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbitModeEnabled = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitWorldRadius = Math.max(0.0f, spec.orbitRadius);
        // Local offsets are in sixteenths of a block, so the orbit radius is multiplied by 16 for
        // the local path while the world path keeps the block value.
        float orbitRadius = orbitWorldRadius * 16.0f;
        // Spec orbit speed is authored as rotations per second; particles tick at 20 TPS.
        float orbitAngularVelocity = spec.orbitSpeed * (float) Math.PI * 2.0f / 20.0f;
        // Example for the angular speed above: orbit_speed 0.5 gives 0.5 × 2π / 20, about 0.157
        // radians per tick.
        float orbitPhase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, key -> new ArrayList<>());
        // No bone matrix means world placement.
        boolean worldBasePath = localTransform == null;
        if (spec.lockInModel && worldBasePath) {
            return;
        }

        // Local path: the base is the bone translation in root space; offset, velocity, spread and
        // orbit centre are multiplied by 16, and only bone-space vectors are rotated by the bone.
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

        if (orbitCenterOffsetVec == null || !isFinite(orbitCenterOffsetVec)) {
            orbitCenterOffsetVec = class_243.field_1353;
        }
        if (orbitAxisVec == null || !isFinite(orbitAxisVec)) {
            orbitAxisVec = new class_243(0.0, 1.0, 0.0);
        }
        class_243 orbitAxis = normalizeAxis(orbitAxisVec);
        class_243 localOrbitAxisNorm = localOrbitAxis == null ? new class_243(0.0, 1.0, 0.0) : normalizeAxis(new class_243(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z));
        String lockStableKey = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            String particleLockKey = lockStableKey == null ? null : lockStableKey + ":" + i;
            // Orbiting particles are spread evenly: with count 4 and phase 0 they start at 0, π/2,
            // π and 3π/2.
            float phase = orbitPhase + (count > 1 ? ((float) i / count) * TWO_PI : 0.0f);
            if (!worldBasePath) {
                double sx = localBase.x + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
                double sy = localBase.y + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
                double sz = localBase.z + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
                class_243 localCenter = new class_243(sx, sy, sz);
                // Particles not in orbit mode start at their centre.
                class_243 orbitOffset = orbitModeEnabled ? orbitOffset(localOrbitAxisNorm, orbitRadius, phase) : class_243.field_1353;
                class_243 position = localCenter.method_1019(orbitOffset);
                // Locked particles get zero velocity; the rest get the oriented velocity plus a
                // quarter-spread jitter.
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
                // Local particles carry the spec's debug flag and localSpace true;
                // addInHandPipelineParticle then sets their pass flags.
                addInHandPipelineParticle(active, renderParticle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
                continue;
            }

            // World path: base, offset and world orbit centre are summed with jitter, and the
            // particle is created with debug off and localSpace false.
            double sx = base.field_1352 + offset.field_1352 + orbitCenterOffsetVec.field_1352 + randomSpread(client, spread.field_1352);
            double sy = base.field_1351 + offset.field_1351 + orbitCenterOffsetVec.field_1351 + randomSpread(client, spread.field_1351);
            double sz = base.field_1350 + offset.field_1350 + orbitCenterOffsetVec.field_1350 + randomSpread(client, spread.field_1350);
            class_243 center = new class_243(sx, sy, sz);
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

    /**
     * Spawns RenderParticles for one event directly in the held item's render space. Unlike the
     * bone path nothing is multiplied by 16, so offsets, spread and orbit radius are in item-model
     * units. Face-target specs are ignored.
     */
    private static void spawnEventForItemRender(class_310 client, class_746 player, class_1306 arm,
                                                Matrix4f itemRenderMatrix, ItemModelFaceCenters faceCenters,
                                                PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) {
            return;
        }
        if (usesFaceTarget(spec)) {
            return;
        }

        // Count and velocity use eased t × scale as on the bone path; the chance roll is skipped
        // when no world is loaded.
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }
        if (spec.chance < 1f && client.field_1687 != null
                && client.field_1687.field_9229.method_43057() > spec.chance) {
            return;
        }

        // The start point is the sampled item centre for bone, item and unknown targets, or
        // field_1353 when nothing was sampled.
        class_243 localBase = resolveItemTargetLocalBase(spec, faceCenters);
        if (localBase == null) {
            localBase = class_243.field_1353;
        }
        // World and camera vectors are turned into item-space directions by the inverse item
        // matrix; bone-space vectors, and vectors flagged to ignore model rotation, are used
        // unchanged.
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
        // Orbit radius stays in item units; the angular speed uses the same 2π / 20 per tick
        // conversion as the bone path.
        float orbitRadius = Math.max(0f, spec.orbitRadius);
        float orbitAngularVelocity = spec.orbitSpeed * TWO_PI / 20.0f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vector3f localCenterOffset = resolveItemLocalVector(spec.orbitCenterOffset, spec.motionSpace,
                itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localOrbitAxisVec = resolveItemLocalVector(spec.orbitAxis, spec.motionSpace, itemRenderMatrix,
                player, arm, false, false);
        class_243 localOrbitAxis = normalizeAxis(new class_243(localOrbitAxisVec.x, localOrbitAxisVec.y,
                localOrbitAxisVec.z));

        // Particles join the same per-arm list as bone particles and are ticked against the item
        // matrix stored by setRenderRoot.
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, key -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            // Spread orbiting particles evenly around the circle.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? TWO_PI * ((float) i / count) : 0f);
            double cx = localBase.field_1352 + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
            double cy = localBase.field_1351 + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
            double cz = localBase.field_1350 + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
            class_243 center = new class_243(cx, cy, cz);
            class_243 orbitOffset = orbit
                    ? orbitOffset(localOrbitAxis, orbitRadius, particleOrbitPhase)
                    : class_243.field_1353;
            class_243 spawn = center.method_1019(orbitOffset);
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
            // Every particle here is local; lock keys get the particle index appended, as on the
            // bone path.
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal);
        }
    }

    /**
     * Sets a new particle's pass flags and adds it to the list. Non-local particles go to the
     * world pass; local ones switch on the synthetic world-local mode when syntheticWorldLocal is
     * set. Locked particles are forced into local space with release and preview turned off.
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
        // Forcing local space keeps locked particles attached to the model, and no release or
        // world preview applies to them.
        if (particle.lockInModel) {
            particle.localSpace = true;
            particle.renderInWorldPass = false;
            particle.pendingWorldRelease = false;
            particle.pendingReleaseSnapshotReady = false;
            particle.worldPreviewBehindLocal = false;
        }
        // A locked particle replaces any earlier one with the same key.
        if (particle.lockInModel && particle.lockKey != null && !particle.lockKey.isBlank()) {
            active.removeIf(existing -> existing != null && existing.lockInModel
                    && particle.lockKey.equals(existing.lockKey));
        }
        // Example: a spec with lock key 1a2b spawning two particles gives keys 1a2b:0 and 1a2b:1;
        // the next event of the same spec replaces both instead of adding more.
        active.add(particle);
    }

    /**
     * Picks the item-space start point for a target type. face_center uses the requested face or
     * any sampled face, all_faces picks a random sampled face, and all other types use the item
     * centre. Missing data falls back to the item centre and then to field_1353.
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

    /**
     * True for face_center and all_faces; both definition paths and spawnEventForItemRender skip
     * such specs.
     */
    private static boolean usesFaceTarget(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        String targetType = normalizeTargetType(spec.targetType, "bone");
        return "face_center".equals(targetType) || "all_faces".equals(targetType);
    }

    /**
     * Converts a spec vector to item space. Bone space, and any vector with ignoreBoneRotation
     * set, is returned as a copy. World and camera vectors go through the player's look basis and
     * then the inverse item matrix with w = 0, so translation is ignored.
     */
    private static Vector3f resolveItemLocalVector(Vector3f source, String space, Matrix4f itemRenderMatrix,
                                                   class_746 player, class_1306 arm, boolean directionOnly,
                                                   boolean ignoreBoneRotation) {
        Vector3f value = source == null ? new Vector3f() : new Vector3f(source);
        // A missing or unknown space resolves to world for direction vectors and to bone
        // otherwise.
        String normalized = normalizeSpace(space, directionOnly);
        if (!"bone".equals(normalized) && !ignoreBoneRotation) {
            // Bring a world/camera direction back into the item's local render space.
            class_243 worldOrCamera = applyBasis(player, arm, value);
            Matrix4f inv = new Matrix4f(itemRenderMatrix).invert();
            Vector4f v4 = new Vector4f((float) worldOrCamera.field_1352, (float) worldOrCamera.field_1351,
                    (float) worldOrCamera.field_1350, 0f);
            inv.transform(v4);
            return new Vector3f(v4.x, v4.y, v4.z);
        }
        return value;
    }

    /**
     * Key text for a stack: the id that class_7923.field_41178 gives for its item, then #, then
     * method_7947 of the stack. An id whose text is a:b with value 3 gives a:b#3.
     */
    private static String itemIdentityKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String base = id == null ? "unknown" : id.toString();
        return base + "#" + stack.method_7947();
    }

    /**
     * Finds the held item's model by reflecting over the public getModel methods of
     * method_1480()'s object. Each candidate's parameters are filled by type: the stack, the
     * world, the player, 0 for ints, a class_811 value chosen by arm, and null otherwise. The
     * first non-null result is returned; every failure is swallowed and yields null.
     */
    private static Object resolveItemBakedModel(class_310 client, class_1799 stack, class_1306 arm) {
        if (client == null || stack == null || stack.method_7960() || client.method_1480() == null) {
            return null;
        }
        try {
            // Look up a "getModel" overload by reflection and fill its arguments by type.
            Method[] methods = client.method_1480().getClass().getMethods();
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
                    } else if (param == class_811.class) {
                        // field_6182 selects class_811.field_4323 and any other arm field_4320.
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
     * Returns the face centres for a model, building them once per model object; a null model
     * gives EMPTY, which has centre field_1353 and no faces.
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

    /**
     * Averages quad centres per face direction and over all quads. Sides are queried one by one,
     * then with null for quads without a side. Faces with no quads are left out; when none was
     * found, six points on the unit cube through the item centre are used, and any exception gives
     * the cube centred on 0.5.
     */
    private static ItemModelFaceCenters buildItemModelFaceCenters(Object bakedModel) {
        try {
            EnumMap<class_2350, AccumVec> faces = new EnumMap<>(class_2350.class);
            AccumVec all = new AccumVec();
            for (class_2350 side : class_2350.values()) {
                collectModelQuadsForSide(bakedModel, side, faces, all);
            }
            collectModelQuadsForSide(bakedModel, null, faces, all);
            EnumMap<class_2350, class_243> centers = new EnumMap<>(class_2350.class);
            for (class_2350 side : class_2350.values()) {
                AccumVec acc = faces.get(side);
                if (acc != null && acc.count > 0) {
                    centers.put(side, acc.avg());
                }
            }
            // A model with no readable quads yields the centre (0.5, 0.5, 0.5), the middle of the
            // unit cube.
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

    /**
     * Adds each readable quad centre to the overall sum and to the sum of its direction, taken
     * from the quad or else from the queried side. Quads from the null-side query without their
     * own direction count only toward the item centre.
     */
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
            if (dir == null) {
                dir = side;
            }
            if (dir != null) {
                faces.computeIfAbsent(dir, key -> new AccumVec()).add(center);
            }
        }
    }

    /**
     * Calls the first public getQuads overload that accepts a direction, or any overload when side
     * is null, and returns its list. Direction parameters get side, random parameters get
     * generators seeded with 0 so sampling repeats identically, and all others get null. A failure
     * moves on to the next overload; none succeeding gives an empty list.
     */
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
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                String name = param.getName();
                if ("net.minecraft.world.level.block.state.BlockState".equals(name)) {
                    args[i] = null;
                } else if (class_2350.class.isAssignableFrom(param)) {
                    args[i] = side;
                    hasDirection = true;
                } else if (class_5819.class.isAssignableFrom(param)) {
                    args[i] = class_5819.method_43049(0L);
                } else if ("net.minecraft.util.math.random.Random".equals(name) || "java.util.Random".equals(name)) {
                    args[i] = new Random(0L);
                } else {
                    // Model data, render type and anything else are passed as null.
                    args[i] = null;
                }
            }
            if (hasDirection || side == null) {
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

    /**
     * Averages the first three ints of each of four equal vertex strides, read as float bits, as
     * the quad's centre. Example: 32 ints give stride 8, so positions start at 0, 8, 16 and 24.
     * Fewer than 12 ints gives null.
     */
    private static class_243 readQuadCenter(Object quad) {
        int[] verts = readQuadVertexData(quad);
        if (verts == null || verts.length < 12) {
            return null;
        }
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

    /**
     * Reads the int array from a no-argument vertices or getVertices method; anything else or an
     * exception gives null.
     */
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
     * Running sum and count of points; avg on an empty accumulator returns field_1353.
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

    /**
     * Advances every particle of the arm by wall-clock dt expressed in ticks, then applies in
     * order: snapshot release, root delta, camera motion, synthetic or additive camera turn, and
     * finally orbit or drag-and-gravity motion. Expired particles and null entries are removed.
     * Root and camera histories are updated even when the arm has no particles.
     */
    private static void tickRenderParticles(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 == null || arm == null) return;

        long nowNanos = System.nanoTime();
        long lastNanos = LAST_SIM_NANOS.getOrDefault(arm, 0L);
        LAST_SIM_NANOS.put(arm, nowNanos);
        float dtSeconds = lastNanos <= 0L ? (1.0F / 60.0F) : (float) ((nowNanos - lastNanos) / 1_000_000_000.0D);
        dtSeconds = class_3532.method_15363(dtSeconds, 1.0F / 240.0F, 0.1F);
        // Example: dt 0.05 s is one tick; a 60 fps frame gives about 0.333 of a tick.
        float tickScale = dtSeconds * 20.0F;

        Matrix4f currentRoot = RENDER_ROOT.get(arm);
        Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        Matrix4f localDelta = null;
        if (currentRoot != null && lastRoot != null) {
            // currentRoot⁻¹ × lastRoot maps a point from last frame's root space into this frame's
            // while keeping its rendered position, so local particles trail the arm instead of
            // being carried with it.
            localDelta = new Matrix4f(currentRoot).invert().mul(lastRoot);
        }
        if (currentRoot != null) {
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }
        // Both helpers store the new camera state for this arm, so each must run once per tick
        // call to measure one frame's change.
        class_243 cameraMotionPixels = resolveCameraMotionPixels(client, arm);
        class_243 cameraTurnPixels = resolveCameraTurnPixels(client, arm, tickScale);
        boolean shaderPackInUse = isShaderPackInUse();
        Matrix4f syntheticCameraTurnLocalDelta = null;
        // With a shader pack, the camera's turn since last frame is conjugated into root space as
        // rootInv × turn × root and later applied to synthetic world-local particles as a
        // rotation.
        if (shaderPackInUse && currentRoot != null) {
            Matrix4f currentRootInv = RENDER_ROOT_INV.get(arm);
            Quaternionf cameraTurnDeltaCameraLocal = LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.get(arm);
            if (currentRootInv != null && cameraTurnDeltaCameraLocal != null) {
                Matrix4f cameraDelta = new Matrix4f().rotation(new Quaternionf(cameraTurnDeltaCameraLocal));
                syntheticCameraTurnLocalDelta = new Matrix4f(currentRootInv).mul(cameraDelta).mul(currentRoot);
            }
        }

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) return;
        for (int i = particles.size() - 1; i >= 0; i--) {
            RenderParticle p = particles.get(i);
            if (p == null) {
                particles.remove(i);
                continue;
            }

            // Age is compared after adding, so a 22-tick particle is removed on the first step
            // that takes it past 22.
            p.ageTicks += tickScale;
            if (p.ageTicks > p.totalTicks) {
                particles.remove(i);
                continue;
            }

            // A ready snapshot swaps the particle into world space with its stored position and
            // velocity; the rest of the step is skipped so that position is used unchanged for one
            // frame.
            if (p.localSpace && p.pendingWorldRelease && p.pendingReleaseSnapshotReady && applyPendingWorldReleaseSnapshot(p)) {
                continue;
            }

            // Particles waiting for a release snapshot, and locked ones, do not move.
            if (p.localSpace && p.pendingWorldRelease) continue;
            if (p.lockInModel) continue;

            if (p.localSpace && localDelta != null) {
                // Particles that ignore item rotation follow only the root's translation change,
                // not its rotation.
                if (p.ignoreItemRotationForLayer) {
                    Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                    p.position = p.position.method_1031(deltaT.x, deltaT.y, deltaT.z);
                } else {
                    Vector4f p4 = new Vector4f((float) p.position.field_1352, (float) p.position.field_1351, (float) p.position.field_1350, 1.0F);
                    localDelta.transform(p4);
                    p.position = new class_243(p4.x, p4.y, p4.z);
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
                        p.orbitAxis = normalizeAxis(new class_243(a4.x, a4.y, a4.z));
                    }
                }
            }
            // Camera movement in root space is subtracted so local particles appear to stay in
            // place in the world while the player moves.
            if (p.localSpace && cameraMotionPixels != null && !p.ignoreItemRotationForLayer) {
                p.position = p.position.method_1020(cameraMotionPixels);
                if (p.orbit()) {
                    p.orbitCenter = p.orbitCenter.method_1020(cameraMotionPixels);
                }
            }
            // Synthetic world-local particles rotate with the shader-pack turn delta; the additive
            // turn shift below skips them, so only one of the two applies.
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
            // Orbit motion places the particle on the circle and derives velocity from the step,
            // so a later release keeps the orbit's momentum; the 0.001 floor on tickScale bounds
            // the division.
            if (p.orbit()) {
                p.orbitAngle += p.orbitAngularVelocity * tickScale;
                class_243 target = p.orbitCenter.method_1019(orbitOffset(p.orbitAxis, p.orbitRadius, p.orbitAngle));
                double inv = 1.0D / Math.max(0.001F, tickScale);
                p.velocity = target.method_1020(p.position).method_1021(inv);
                p.position = target;
            } else {
                // Drag is applied per tick as drag^tickScale. With drag 0.93, one tick keeps 93%
                // of the velocity and a third of a tick about 97.6%.
                float dragTick = class_3532.method_15363(p.drag, 0.0F, 1.2F);
                double dragScale = Math.pow(dragTick, tickScale);
                p.velocity = p.velocity.method_1021(dragScale);
                // Gravity adds gravity / 20 per tick to the y velocity, then the position advances
                // by velocity × tickScale.
                p.velocity = p.velocity.method_1031(0.0D, p.gravity / 20.0F * tickScale, 0.0D);
                p.position = p.position.method_1019(p.velocity.method_1021(tickScale));
            }
        }
    }

    /**
     * Computes a world-space snapshot of position, velocity, orbit centre and orbit axis for a
     * local particle awaiting release, from the pose it was just drawn with. Every return is
     * false; success shows in pendingReleaseSnapshotReady, and the switch happens in
     * applyPendingWorldReleaseSnapshot on the next tick.
     */
    private static boolean tryReleaseParticleFromRenderedPose(class_310 client, class_1306 arm, RenderParticle p, class_4587 poseStack, class_243 cameraPos, Quaternionf cameraRot, Vector3f currentRenderPos, boolean shaderPackInUse) {
        if (p == null || !p.localSpace || !p.pendingWorldRelease || poseStack == null || cameraPos == null) return false;
        // With a shader pack the release happens at once; otherwise wait for the particle's release delay.
        long requiredDelay = shaderPackInUse ? 0L : p.worldReleaseDelayNanos;
        // spawnNanos is reset by enableDelayedWorldRelease, so the delay counts from the release
        // request.
        if (System.nanoTime() - p.spawnNanos < requiredDelay) return false;
        if (currentRenderPos == null || !isFinite(currentRenderPos)) return false;

        Matrix4f pose = poseStack.method_23760().method_23761();
        boolean releaseRenderVectorsAreCameraSpace = shaderPackInUse;
        class_243 handFallback = (client == null || client.field_1724 == null || arm == null) ? null : resolveHandFallback(client, client.field_1724, arm);
        Vector3f ghostReleaseOffset = p.ignoreItemRotationForLayer ? ghostReleaseOffsetForRenderPos(arm, cameraRot, shaderPackInUse) : new Vector3f();
        Vector3f adjustedRenderPos = new Vector3f(currentRenderPos).add(ghostReleaseOffset);

        class_243 worldPos;
        // Particles that ignore item rotation are anchored to the ghost root: world position =
        // root world position + (render position − root render translation), rotated by the camera
        // first when a shader pack is active. Without a root render translation, camera conversion
        // is used instead.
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
            // Other particles convert their render position directly: added to the camera
            // position, rotated first by the camera when a shader pack puts render vectors in
            // camera space.
            worldPos = releasePointFromRenderSpace(cameraPos, currentRenderPos, cameraRot, releaseRenderVectorsAreCameraSpace);
        }
        // Velocity is a direction, so w = 0 and the pose's translation is ignored.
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

        // The orbit centre is carried as an offset from the particle, converted like the velocity,
        // then added to the world position.
        class_243 worldCenter = worldPos;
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

        // Any non-finite part leaves the particle waiting; the snapshot is only written as a
        // whole.
        if (!isFinite(worldPos) || !isFinite(worldVel) || !isFinite(worldCenter) || !isFinite(worldAxis)) return false;
        p.pendingReleaseWorldPos = worldPos;
        p.pendingReleaseWorldVel = worldVel;
        p.pendingReleaseWorldCenter = worldCenter;
        p.pendingReleaseWorldAxis = worldAxis;
        p.pendingReleaseSnapshotReady = true;
        return false;
    }

    /**
     * Moves a snapshot into the particle and switches it to world space. A snapshot with a
     * non-finite part is discarded so a new one can be taken next frame. Returns true only when
     * the switch happened.
     */
    private static boolean applyPendingWorldReleaseSnapshot(RenderParticle p) {
        if (p == null || !p.localSpace || !p.pendingWorldRelease || !p.pendingReleaseSnapshotReady) return false;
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

    /**
     * Turns a camera-relative render position into a world position. With the shader flag the
     * vector is camera-local and is rotated by the camera first. A null camera position gives
     * field_1353; a null render position gives the camera position.
     */
    private static class_243 releasePointFromRenderSpace(class_243 cameraPos, Vector3f renderPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (cameraPos == null || renderPos == null) return cameraPos == null ? class_243.field_1353 : cameraPos;
        if (shaderPackInUse && cameraRot != null) {
            Vector3f rotated = new Vector3f(renderPos).rotate(cameraRot);
            return cameraPos.method_1031(rotated.x, rotated.y, rotated.z);
        }
        return cameraPos.method_1031(renderPos.x, renderPos.y, renderPos.z);
    }

    /**
     * Transforms a local point by the full pose with w = 1; a null pose leaves it unchanged.
     */
    private static Vector3f transformRenderPoint(Matrix4f pose, class_243 localPos) {
        if (localPos == null) return new Vector3f();
        Vector4f view4 = new Vector4f((float) localPos.field_1352, (float) localPos.field_1351, (float) localPos.field_1350, 1.0F);
        if (pose != null) {
            pose.transform(view4);
        }
        return new Vector3f(view4.x, view4.y, view4.z);
    }

    private static Vector3f renderPointIgnoringPoseRotation(Matrix4f pose, class_243 localPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (localPos == null) return new Vector3f();
        if (pose == null) return new Vector3f((float) localPos.field_1352, (float) localPos.field_1351, (float) localPos.field_1350);

        // The result keeps the pose's translation and per-axis scale but not its rotation; without
        // a shader pack the scaled offset is turned by the camera instead, keeping the particle
        // camera-aligned.
        Vector3f translation = pose.getTranslation(new Vector3f());
        // Scale is taken from the lengths of the upper-left 3×3 columns. For example, a rotation
        // scaled uniformly by 2 gives sx = sy = sz = 2.
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02());
        float sy = (float) Math.sqrt(pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12());
        float sz = (float) Math.sqrt(pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22());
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

    /**
     * Same scaling for a direction: no translation and no rotation. A non-finite or zero scale on
     * an axis counts as 1.
     */
    private static Vector3f transformVectorIgnoringPoseRotation(Matrix4f pose, Vector3f localVec) {
        if (localVec == null) return new Vector3f();
        if (pose == null) return new Vector3f(localVec);
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02());
        float sy = (float) Math.sqrt(pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12());
        float sz = (float) Math.sqrt(pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22());
        if (!Float.isFinite(sx) || sx <= 0.0F) sx = 1.0F;
        if (!Float.isFinite(sy) || sy <= 0.0F) sy = 1.0F;
        if (!Float.isFinite(sz) || sz <= 0.0F) sz = 1.0F;
        return new Vector3f(localVec.x * sx, localVec.y * sy, localVec.z * sz);
    }

    /**
     * Direction counterpart of releasePointFromRenderSpace: rotated by the camera only when the
     * flag is set; null gives field_1353.
     */
    private static class_243 releaseVectorFromRenderSpace(Vector4f renderVec, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (renderVec == null) return class_243.field_1353;
        Vector3f v = new Vector3f(renderVec.x, renderVec.y, renderVec.z);
        if (shaderPackInUse && cameraRot != null) {
            v.rotate(cameraRot);
        }
        return new class_243(v.x, v.y, v.z);
    }

    /**
     * Moves a world point away from the camera along the view ray by bias, at least 0.0001.
     * Example: bias 0.0015 at 2 blocks from the camera puts it at 2.0015. When the point sits on
     * the camera, the camera's forward axis is used, or +z without a rotation.
     */
    private static class_243 pushBehindLocalLayer(class_243 cameraPos, class_243 worldPos, float bias, Quaternionf cameraRot) {
        if (worldPos == null || !isFinite(worldPos)) return worldPos;
        double distSq = cameraPos == null ? 0.0D : worldPos.method_1025(cameraPos);
        double amount = Math.max(0.0001D, bias);
        if (cameraPos != null && distSq > 1.0e-10D) {
            class_243 dir = worldPos.method_1020(cameraPos).method_1029();
            return worldPos.method_1019(dir.method_1021(amount));
        }
        if (cameraRot != null) {
            Vector3f forward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(cameraRot);
            return worldPos.method_1031(forward.x * amount, forward.y * amount, forward.z * amount);
        }
        return worldPos.method_1031(0.0D, 0.0D, amount);
    }

    /**
     * Casts a ray from the eye to the particle and reports occlusion only when a hit of type
     * field_1332 lies clearly nearer than the particle. Null, non-finite or missing input counts
     * as visible.
     */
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
        // Example: particle 3.0 from the eye with a hit at 2.7: 2.7 + 0.22 = 2.92 is below 2.99,
        // so it is occluded. A hit at 2.8 gives 3.02, not below, so it stays visible.
        if (hitDist + minRayDistance >= (particleDist - 0.01)) {
            return false;
        }
        return true;
    }

    /**
     * Returns this frame's camera movement in the arm's root space. The first call per arm, a
     * missing camera, or a step whose method_1027 exceeds 4.0 give field_1353. With a root
     * inverse, world motion is used without a shader pack and camera-local motion with one.
     */
    private static class_243 resolveCameraMotionPixels(class_310 client, class_1306 hand) {
        if (client == null || client.field_1773 == null || hand == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }

        class_243 currentPos = camera.method_19326();
        class_243 previous = LAST_CAMERA_POS.put(hand, currentPos);
        if (previous == null) {
            return class_243.field_1353;
        }

        class_243 worldDelta = currentPos.method_1020(previous);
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
            Vector4f vec = new Vector4f(vecInRoot.x, vecInRoot.y, vecInRoot.z, 0.0F);
            toRoot.transform(vec);
            if (Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z)) {
                return new class_243(vec.x, vec.y, vec.z);
            }
        }

        // Without a usable root, camera-local motion is multiplied by 16 and remapped from (x, y,
        // z) to (z, y, −x).
        localDelta.mul(16.0F);
        float nx = localDelta.x;
        localDelta.x = localDelta.z;
        localDelta.z = -nx;
        return new class_243(localDelta.x, localDelta.y, localDelta.z);
    }

    /**
     * Returns a shift for local particles from the change in the camera's forward vector since the
     * last call, and stores the camera-local turn quaternion for the synthetic path. The shift is
     * scaled by 16 × 0.8 × intensity with intensity bounded to 0..3; at tickScale 1 the factor is
     * 12.8. The first call per arm clears the stored turn and returns field_1353.
     */
    private static class_243 resolveCameraTurnPixels(class_310 client, class_1306 hand, float intensity) {
        if (client == null || client.field_1773 == null || hand == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }
        Quaternionf currentRot = new Quaternionf(camera.method_23767());
        Quaternionf previous = LAST_CAMERA_ROT.put(hand, new Quaternionf(currentRot));
        if (previous == null) {
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(hand);
            return class_243.field_1353;
        }

        Vector3f prevForward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(previous);
        Vector3f currForward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(currentRot);
        Vector3f worldTurnDelta = currForward.sub(prevForward);
        Quaternionf invCurrentRot = new Quaternionf(currentRot).invert();
        Vector3f cameraLocalDelta = new Vector3f(worldTurnDelta).rotate(invCurrentRot);
        // invCurrent × previous rotates from the previous camera frame into the current one, in
        // camera-local axes.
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
                mx = cameraLocalDelta.z;
                my = cameraLocalDelta.y;
                mz = -cameraLocalDelta.x;
            }
        } else {
            // Fallback: swap the camera-local x and z axes.
            mx = cameraLocalDelta.z;
            my = cameraLocalDelta.y;
            mz = -cameraLocalDelta.x;
        }
        float safeIntensity = class_3532.method_15363(intensity, 0.0F, 3.0F);
        float turnScale = 16.0F * 0.8F * safeIntensity;
        return new class_243(mx * turnScale, my * turnScale, mz * turnScale);
    }

    /**
     * Returns radius × a unit vector perpendicular to the axis, rotated about the axis by
     * angleRad; at angle 0 the offset points along perpendicularUnit's result. A radius of 0.0001
     * or less gives field_1353.
     */
    private static class_243 orbitOffset(class_243 axis, float radius, float angleRad) {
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

    /**
     * Returns a unit axis; non-finite or near-zero input becomes +y.
     */
    private static class_243 normalizeAxis(class_243 axis) {
        if (!isFinite(axis)) {
            return new class_243(0.0, 1.0, 0.0);
        }
        double len2 = axis.method_1027();
        if (len2 <= 1e-8) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return axis.method_1029();
    }

    /**
     * Builds a unit vector perpendicular to the axis by crossing with +y, or with +x when the axis
     * is within about 11.5° of vertical (|y| above 0.98); further fallbacks are +z and finally +x.
     */
    private static class_243 perpendicularUnit(class_243 axis) {
        class_243 normalized = normalizeAxis(axis);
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

    /**
     * Resolves the packed light for a particle. With glow on, a full-bright particle without a
     * light percent gets class_765.field_32767. A light percent blends from the sampled light
     * toward that value: 50 gives halfway and 100 the full value. With glow on, daytime full light
     * overrides all of this.
     */
    private static int resolveParticleLight(class_310 client, RenderParticle particle, int vanillaLight) {
        if (particle == null) {
            return vanillaLight;
        }
        if (PunchyConfig.enableModelPartsGlow() && particle.fullBright && particle.lightPercent < 0.0F) {
            return class_765.field_32767;
        }
        float amount = (particle.lightPercent < 0.0F)
                ? ((PunchyConfig.enableModelPartsGlow() && particle.fullBright) ? 1.0F : 0.0F)
                : class_3532.method_15363(particle.lightPercent / 100.0F, 0.0F, 1.0F);
        int light = vanillaLight;
        if (amount > 0.0F) {
            if (amount >= 1.0F) {
                light = class_765.field_32767;
            } else {
                light = lerpPackedLight(vanillaLight, class_765.field_32767, amount);
            }
        }
        if (PunchyConfig.enableModelPartsGlow() && isFullDayLightActive(client, particle)) {
            light = class_765.field_32767;
        }
        return light;
    }

    /**
     * True for a fullDayLight particle when comp_642 of the world's method_8597 holds and the time
     * modulo 24000 is below 12000. Example: time 30000 gives 6000, true; 36000 gives 12000, false.
     * A negative remainder gives false.
     */
    private static boolean isFullDayLightActive(class_310 client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.field_1687 == null) {
            return false;
        }
        if (!client.field_1687.method_8597().comp_642()) {
            return false;
        }
        long dayTicks = client.field_1687.method_8532() % 24000L;
        return dayTicks >= 0L && dayTicks < 12000L;
    }

    /**
     * Interpolates block and sky light separately: block is bits 4–19 and sky bits 20 and up.
     * Example: from block 32, sky 64 to block 240, sky 240 at t 0.25 gives block 84, sky 108.
     */
    private static int lerpPackedLight(int from, int to, float t) {
        float tt = class_3532.method_15363(t, 0.0F, 1.0F);
        int fromBlock = (from >> 4) & 0xFFFF;
        int fromSky = (from >> 20) & 0xFFFF;
        int toBlock = (to >> 4) & 0xFFFF;
        int toSky = (to >> 20) & 0xFFFF;

        int outBlock = class_3532.method_15340(Math.round(class_3532.method_16439(tt, fromBlock, toBlock)), 0, 65535);
        int outSky = class_3532.method_15340(Math.round(class_3532.method_16439(tt, fromSky, toSky)), 0, 65535);
        return (outBlock << 4) | (outSky << 20);
    }

    /**
     * Picks the animation frame for textures named <name>_0.png at 12 frames per second of
     * particle age. Example: age 10 ticks gives floor(10 × 12 / 20) = 6, so with 8 frames the
     * texture becomes <name>_6.png. Locked particles, single-frame textures and other names keep
     * the base texture.
     */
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
        float fps = 12.0F;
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
        PARTICLE_ANIM_FRAME_COUNT_CACHE.put(firstFrameTexture, count);
        return count;
    }

    /**
     * Probes <name>_1.png, <name>_2.png and so on up to <name>_63.png through method_14486,
     * stopping at the first missing one; the count includes frame 0, so the most is 64.
     * Non-matching names and exceptions give 1.
     */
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

    /**
     * Samples world light for a particle. Local particles sample at the hand point, or at the eye
     * when that is missing; world particles sample at their own position. A missing player, a
     * non-finite position or any exception returns the fallback light.
     */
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

    /**
     * Emits one square of half-size size around center in the space of entry, with corner texture
     * coordinates from (0,1) to (1,0) and a +z normal. Colour and alpha go through scaleToByte,
     * and an alpha that rounds to 0 draws nothing. Example: size 0.028 gives a quad 0.056 units
     * wide.
     */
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
        if (a <= 0) {
            return;
        }

        float minX = center.x - size;
        float maxX = center.x + size;
        float minY = center.y - size;
        float maxY = center.y + size;
        float z = center.z;

        consumer.method_22918(entry.method_23761(), minX, minY, z).method_1336(red, green, blue, a)
                .method_22913(0.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), maxX, minY, z).method_1336(red, green, blue, a)
                .method_22913(1.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), maxX, maxY, z).method_1336(red, green, blue, a)
                .method_22913(1.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), minX, maxY, z).method_1336(red, green, blue, a)
                .method_22913(0.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Chooses a texture for a spec in order: an explicit texture found under one of the candidate
     * paths; the explicit id itself with .png appended; the first texture of the particle's
     * definition JSON; a texture named after the type; a few substring guesses; and finally the
     * default flame texture.
     */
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
                String path = parsed.method_12832();
                if (!path.endsWith(".png")) {
                    path = path + ".png";
                }
                return class_2960.method_60655(parsed.method_12836(), path);
            }
        }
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

    /**
     * Tries candidate paths in insertion order and returns the first that exists. Example: spark
     * tries spark.png, textures/spark.png, textures/particle/spark.png; particle/spark tries
     * particle/spark.png, textures/particle/spark.png and textures/particle/particle/spark.png,
     * the set dropping the repeated textures/particle/spark.png.
     */
    private static class_2960 resolveExplicitParticleTexture(class_2960 parsed) {
        if (parsed == null) {
            return null;
        }
        String path = parsed.method_12832();
        if (path == null || path.isBlank()) {
            return null;
        }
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

    /**
     * Reads particles/<path>.json from the type's namespace, takes the first texture entry, drops
     * a particle/ prefix and checks textures/particle/<name>.png. The result, or null after any
     * failure, is cached under the trimmed, lower-cased type id.
     */
    private static class_2960 resolveTextureFromParticleDefinition(String particleId) {
        if (particleId == null || particleId.isBlank()) {
            return null;
        }
        String typeKey = particleId.trim().toLowerCase(Locale.ROOT);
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

    /**
     * Tries names derived from the type path: the path itself, the path without a _particle
     * suffix, and the path without a particle/ prefix, each as <base>.png and then <base>_0.png.
     * Example: spark_particle tries spark_particle.png, spark_particle_0.png, spark.png and
     * spark_0.png.
     */
    private static class_2960 resolveTextureFromType(String particleTypeId) {
        class_2960 type = class_2960.method_12829(particleTypeId.trim());
        if (type == null) {
            return null;
        }
        String namespace = type.method_12836();
        String path = type.method_12832();
        List<String> bases = new ArrayList<>();
        bases.add(path);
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

    /**
     * A texture exists when method_14486 of the client's method_1478() returns a present value; no
     * client or no manager gives false.
     */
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

    /**
     * An explicit tint wins, bounded to 0..1 per channel. Without one, the four lava drip and fall
     * types get a fixed orange and everything else is white.
     */
    private static Vector3f resolveCustomParticleTint(ParticleScriptSpec spec) {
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
     * Example: 0.5 gives round(127.5) = 128; values outside 0..1 are bounded first.
     */
    private static int scaleToByte(float value) {
        float clamped = class_3532.method_15363(value, 0.0f, 1.0f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255.0f)));
    }

    /**
     * Maps the world random's method_43058 value r to (2r − 1) × amount. A zero or negative amount
     * returns 0 without drawing a random value.
     */
    private static double randomSpread(class_310 client, double amount) {
        if (amount <= 0.0) {
            return 0.0D;
        }
        return (client.field_1687.field_9229.method_43058() * 2.0D - 1.0D) * amount;
    }

    /**
     * World position of a model part for the level-particle path: a hand point 0.45 forward, 0.25
     * down and 0.22 toward the arm's side from the eye point, plus the bone's translation divided
     * by 16 along the player's right, up and forward axes. Without a matching bone or matrix, the
     * hand point is returned.
     */
    private static class_243 resolveBoneBase(
        class_746 player,
        class_1306 arm,
        Map<String, class_630> parts,
        String requestedBone
    ) {
        class_243 eye = player.method_5836(1.0f);
        class_243 forward = player.method_5828(1.0f).method_1029();
        class_243 upWorld = new class_243(0.0D, 1.0D, 0.0D);
        // right = up × forward; looking straight up or down makes it near zero, so a fixed ±x
        // chosen by arm side is used.
        class_243 right = upWorld.method_1036(forward);
        if (right.method_1027() < 1.0e-6D) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0D : -1.0D, 0.0D, 0.0D);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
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

    /**
     * Maps a local vector onto the player's right, up and forward axes, with the same
     * degenerate-view fallback as resolveBoneBase.
     */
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

    /**
     * World base for a render bone. The bone's render translation is first treated as camera-space
     * and rotated into the world; only when that gives no finite result does raw projection use
     * the root-local translation divided by 16. Without a bone the fallback is returned, and
     * without a fallback field_1353.
     */
    private static class_243 resolveRenderBoneBase(
        class_310 client,
        class_746 player,
        class_243 fallback,
        Matrix4f boneTransform,
        Matrix4f localBoneTransform,
        class_1306 arm,
        String projectionMode
    ) {
        if (fallback == null) {
            return class_243.field_1353;
        }
        if (boneTransform == null) {
            return fallback;
        }
        Vector3f renderPos = boneTransform.getTranslation(new Vector3f());
        class_243 exact = cameraSpaceToWorld(client, renderPos, arm, fallback);
        if (exact != null && isFinite(exact)) {
            return exact;
        }
        if ("raw".equals(projectionMode)) {
            if (localBoneTransform == null) {
                return fallback;
            }
            Vector3f localPos = localBoneTransform.getTranslation(new Vector3f()).mul(1.0f / 16.0f);
            class_243 localOffset = applyCameraBasis(client, localPos);
            if (localOffset == null) {
                localOffset = applyBasis(player, arm, localPos);
            }
            return fallback.method_1019(localOffset);
        }
        return fallback;
    }

    /**
     * Maps a spec vector to world space by its space. World returns it unchanged; camera uses the
     * camera axes; bone rotates it by the root-local bone matrix, else the render bone matrix,
     * unless ignoreBoneRotation, and then treats it as camera-space. Raw projection, which
     * parseParticleSpec sets on every spec, uses applyCameraBasis; other modes use
     * cameraSpaceDirectionToWorld, both falling back to the player basis.
     */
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
        if ("world".equals(resolved)) {
            return new class_243(local.x, local.y, local.z);
        }
        if ("raw".equals(projectionMode)) {
            if ("camera".equals(resolved)) {
                class_243 viaCamera = applyCameraBasis(client, local);
                return viaCamera != null ? viaCamera : applyBasis(player, arm, local);
            }
            Vector3f oriented = new Vector3f(local);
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

    /**
     * Local-path counterpart: only bone-space vectors are rotated, by the bone matrix's
     * orthonormal basis; world and camera vectors are returned as copies.
     */
    private static Vector3f applyRenderBasisLocal(
        Matrix4f boneTransform,
        Vector3f local,
        String space,
        boolean worldDefault,
        boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        Vector3f out = new Vector3f(local);
        if (!ignoreBoneRotation && "bone".equals(resolved) && boneTransform != null) {
            transformVectorByMatrixBasis(boneTransform, out);
        }
        return out;
    }

    // Rotates the vector by the matrix's orthonormalized rotation part, keeping its handedness
    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        // Example: a bone matrix that is a rotation scaled by 2 turns the vector exactly like the
        // plain rotation, because Gram–Schmidt below removes scale and shear.
        if (matrix == null || vector == null) {
            return;
        }
        // Three basis vectors are read from the upper-left 3×3 entries: bx is normalised, by loses
        // its bx component and is normalised, and bz is bx × by.
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m10(), matrix.m20());
        Vector3f byRaw = new Vector3f(matrix.m01(), matrix.m11(), matrix.m21());
        Vector3f bzRaw = new Vector3f(matrix.m02(), matrix.m12(), matrix.m22());

        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0.0f, 0.0f, 1.0f)));

        // The sign of the original triple product restores a mirrored basis: a negative sign flips
        // bz.
        float handedness = bxRaw.cross(new Vector3f(byRaw)).dot(bzRaw);
        if (Float.isFinite(handedness) && handedness < 0.0f) {
            bz.negate();
        }

        float x = vector.x;
        float y = vector.y;
        float z = vector.z;
        vector.set(
            bx.x * x + by.x * y + bz.x * z,
            bx.y * x + by.y * y + bz.y * z,
            bx.z * x + by.z * y + bz.z * z
        );
    }

    /**
     * Returns a normalised copy, or the normalised fallback when value is near zero or non-finite,
     * or +x when the fallback is unusable too.
     */
    private static Vector3f normalizeOrFallback(Vector3f value, Vector3f fallback) {
        Vector3f out = value == null ? new Vector3f() : new Vector3f(value);
        if (out.lengthSquared() <= 1.0e-12f || !Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z)) {
            return fallback != null && fallback.lengthSquared() > 1.0e-12f
                ? new Vector3f(fallback).normalize()
                : new Vector3f(1.0f, 0.0f, 0.0f);
        }
        out.normalize();
        return out;
    }

    /**
     * Removes the axis component from +y, or from +x when the axis is close to vertical (|y| of
     * 0.9 or more), and normalises; a degenerate result gives +z.
     */
    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        Vector3f base = Math.abs(axis.y) < 0.9f ? new Vector3f(0.0f, 1.0f, 0.0f) : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0e-12f) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        return perp.normalize();
    }

    /**
     * invRoot × bone expresses the bone in the root's space; without a root inverse the bone
     * matrix is copied as is, and a null bone gives null.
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
     * Trims and lower-cases the space name; world, camera and bone are kept, and anything else or
     * a blank becomes world when worldDefault is set and bone otherwise. Example: " Camera " gives
     * camera.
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
     * The camera-based hand point comes first; the player-based one is used only when the camera
     * is unavailable.
     */
    private static class_243 resolveHandFallback(class_310 client, class_746 player, class_1306 arm) {
        class_243 cameraBased = resolveCameraHandFallback(client, arm);
        if (cameraBased != null) {
            return cameraBased;
        }
        return resolvePlayerHandFallback(player, arm);
    }

    /**
     * Player-based hand point: the eye point plus 0.45 forward, 0.25 down and 0.22 toward the
     * arm's side.
     */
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

    /**
     * Camera-based hand point with the same offsets along the camera's rotated axes; null when
     * there is no camera, rotation or position.
     */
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

    /**
     * Combines local x, y and z along the camera's right, up and forward axes; null when there is
     * no camera.
     */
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
        return right.method_1021(local.x).method_1019(up.method_1021(local.y)).method_1019(forward.method_1021(local.z));
    }

    /**
     * Rotates a camera-space point by the camera rotation and adds the camera position; null when
     * the camera or its data is missing.
     */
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
        Vector3f worldOffset = rotateByCamera(cameraSpacePos, camera, arm, fallback);
        return cameraPos.method_1031(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    /**
     * World position of the ghost root: the exact in-hand root if set, else the render root,
     * converted from render space with the camera. Falls back to the given fallback, or
     * field_1353, when there is no root or no finite result.
     */
    private static class_243 resolveRenderRootBase(class_310 client, class_1306 arm, class_243 fallback) {
        if (arm == null) {
            return fallback == null ? class_243.field_1353 : fallback;
        }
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
        if (resolved == null || !isFinite(resolved)) {
            resolved = cameraSpaceToWorld(client, rootPos, arm, fallback);
        }
        if (resolved == null || !isFinite(resolved)) {
            return fallback == null ? class_243.field_1353 : fallback;
        }
        return resolved;
    }

    /**
     * Copies GHOST_ANCHOR_RENDER_OFFSET and negates x for field_6182, so a value authored for one
     * side mirrors on the other.
     */
    private static Vector3f ghostAnchorRenderOffsetForArm(class_1306 arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        if (arm == class_1306.field_6182) {
            out.x = -out.x;
        }
        return out;
    }

    /**
     * Without a shader pack the offset is rotated by the camera into render space; with one it
     * stays camera-local.
     */
    private static Vector3f ghostReleaseOffsetForRenderPos(class_1306 arm, Quaternionf cameraRot, boolean shaderPackInUse) {
        Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
        if (raw == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(raw);
        if (!shaderPackInUse && cameraRot != null) {
            out.rotate(cameraRot);
        }
        return out;
    }

    /**
     * Render-space translation of the same root resolveRenderRootBase uses; null when there is
     * none or it is non-finite.
     */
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
        return (Float.isFinite(t.x) && Float.isFinite(t.y) && Float.isFinite(t.z)) ? t : null;
    }

    /**
     * Rotates a camera-space direction into world space without translation; null when the camera
     * or its rotation is missing.
     */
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
        Vector3f worldOffset = rotateByCamera(cameraSpaceDir, camera, arm, fallback);
        return new class_243(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    /**
     * Rotates a copy of source by the camera rotation, or returns an unrotated copy when there is
     * no camera or rotation.
     */
    private static Vector3f rotateByCamera(Vector3f source, class_4184 camera, class_1306 arm, class_243 fallback) {
        if (source == null) {
            return new Vector3f();
        }
        Quaternionf rotation = camera == null ? null : camera.method_23767();
        if (camera == null || rotation == null) {
            return new Vector3f(source);
        }
        Vector3f out = new Vector3f(source);
        out.rotate(rotation);
        return out;
    }

    /**
     * Null and any NaN or infinite component count as not finite.
     */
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
        // Reflection runs on every call with no cached answer; any failure, a missing class
        // included, falls through to the second class name and then to false.
        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            Object result = irisApi.getMethod("isShaderPackInUse").invoke(instance);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            try {
                Class<?> irisApi = Class.forName("net.coderbot.iris.api.v0.IrisApi");
                Object instance = irisApi.getMethod("getInstance").invoke(null);
                Object result = irisApi.getMethod("isShaderPackInUse").invoke(instance);
                return result instanceof Boolean b && b;
            } catch (Throwable ignoredToo) {
                return false;
            }
        }
    }

    /**
     * With a shader pack, class_1921.method_42600 for the texture is used; otherwise the cached
     * custom overlay type for texture, blur and clamp.
     */
    private static class_1921 emissiveOverlayRenderType(
        class_2960 texture,
        boolean shaderPackInUse,
        boolean blur,
        boolean clamp
    ) {
        if (shaderPackInUse) {
            return class_1921.method_42600(texture);
        }
        return particleEmissiveOverlay(texture, blur, clamp);
    }

    /**
     * A failed build is replaced by method_42600 and cached, so reflection is attempted at most
     * once per key.
     */
    private static class_1921 particleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
        class_1921 cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        class_1921 created = tryCreateParticleEmissiveOverlay(texture, blur, clamp);
        if (created == null) {
            created = class_1921.method_42600(texture);
        }
        PARTICLE_EMISSIVE_OVERLAY_TYPES.put(key, created);
        return created;
    }

    /**
     * Builds a pipeline on the entity shaders with emissive, no-overlay and no-cardinal-lighting
     * defines, translucent blending, no depth writes, a less-or-equal depth test and no culling,
     * and registers it through the private register method. A missing snippet, a non-pipeline
     * result or any exception gives class_10799.field_56907.
     */
    private static RenderPipeline createParticleEmissiveOverlayPipeline() {
        try {
            Class<?> pipelinesClass = Class.forName("net.minecraft.client.renderer.RenderPipelines");
            Field snippetField = pipelinesClass.getDeclaredField("MATRICES_COLOR_FOG_LIGHT_DIR_SNIPPET");
            snippetField.setAccessible(true);
            Object snippet = snippetField.get(null);
            if (!(snippet instanceof RenderPipeline.Snippet snippetValue)) {
                return class_10799.field_56907;
            }

            Method register = pipelinesClass.getDeclaredMethod("register", RenderPipeline.class);
            register.setAccessible(true);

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
            return result instanceof RenderPipeline value ? value : class_10799.field_56907;
        } catch (Throwable ignored) {
            return class_10799.field_56907;
        }
    }

    // Builds the emissive overlay render type through reflection; returns null if any step is unavailable.
    private static class_1921 tryCreateParticleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        // Assembles a composite state with a custom texture shard, plus the NO_OVERLAY and
        // VIEW_OFFSET_Z_LAYERING shards when found, then calls the private create with buffer size
        // 1536, both flags true and PARTICLE_EMISSIVE_OVERLAY_PIPELINE.
        try {
            Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
            Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
            builderMethod.setAccessible(true);
            Object builder = builderMethod.invoke(null);
            Class<?> builderClass = builder.getClass();
            Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
            Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
            Class<?> layeringStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LayeringStateShard");
            Constructor<?> textureCtor = emptyTextureStateClass.getDeclaredConstructor(Runnable.class, Runnable.class);
            textureCtor.setAccessible(true);
            // Binds the particle texture with the requested filtering and clamping when the state is set up.
            Runnable setupTexture = () -> {
                class_310 client = class_310.method_1551();
                if (client == null) {
                    return;
                }
                class_1044 boundTexture = client.method_1531().method_4619(texture);
                if (boundTexture == null) {
                    return;
                }
                boundTexture.method_65923(blur ? class_9851.field_52394 : class_9851.field_52395, blur);
                boundTexture.method_65924(clamp);
                RenderSystem.setShaderTexture(0, boundTexture.method_68004());
            };
            // The texture setup runs when the render state is applied: it picks one of two
            // class_9851 filter values by blur, passes clamp to method_65924 and binds the texture
            // to unit 0; the clear step does nothing.
            Object textureState = textureCtor.newInstance(setupTexture, (Runnable) () -> {});
            Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
            setTextureState.setAccessible(true);
            builder = setTextureState.invoke(builder, textureState);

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
            return created instanceof class_1921 value ? value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads a static field of the shard class by name; any failure gives null, and the caller then
     * leaves that shard out.
     */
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
     * Strength 1..15 scales base intensity linearly, 15 being full, and above 15 it stays at 1.
     * Example: 6 gives 0.4.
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
     * Glow starts above 15 and reaches 1 at 100: 58 gives 43/85, about 0.51.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0f;
        }
        return Math.min(1.0f, (emission - 15) / 85.0f);
    }

    // Average length of the matrix basis vectors.
    private static float estimateUniformScale(Matrix4f matrix) {
        // Example: a matrix with uniform scale 2 gives 2; the 0.0001 floor keeps the result
        // positive.
        if (matrix == null) {
            return 1.0f;
        }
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
        // Example: requested "Grip" on field_6183 with no exact or case-insensitive key returns
        // the first key containing both grip and right, in map iteration order.
        if (renderBoneTransforms != null && !renderBoneTransforms.isEmpty()) {
            if (requested != null && !requested.isBlank()) {
                if (renderBoneTransforms.containsKey(requested)) {
                    return requested;
                }
                String lowered = requested.toLowerCase(Locale.ROOT);
                for (String key : renderBoneTransforms.keySet()) {
                    if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
                        return key;
                    }
                }
                if (lowered.contains("grip")) {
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
     * Same lookup over model parts; parts must not be null, and a blank request gives null.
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

    /**
     * Composes the part's matrix with its ancestors'. Parent links come from each part's children
     * through ModelPartAccessor, and a child stored under a name that is not a key is matched back
     * by part identity. The maps are rebuilt on each call.
     */
    private static Matrix4f computeBoneWorld(Map<String, class_630> parts, String boneName) {
        if (parts != null && boneName != null) {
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
                if (parentPart instanceof ModelPartAccessor accessor) {
                    for (Map.Entry<String, class_630> child : accessor.punchy$getChildren().entrySet()) {
                        String childName = child.getKey();
                        if (!parts.containsKey(childName)) {
                            String byIdentity = reverse.get(child.getValue());
                            if (byIdentity != null) {
                                childName = byIdentity;
                            }
                        }
                        if (parts.containsKey(childName)) {
                            parentByChild.put(childName, parentName);
                        }
                    }
                }
            }
            Map<String, Matrix4f> cache = new HashMap<>();
            return computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
        }
        return null;
    }

    /**
     * Returns parent world × local, memoised within one call; copies are returned so callers can
     * change the result without touching the cache. A bone with no parent, or listed as its own
     * parent, uses its local matrix.
     */
    private static Matrix4f computeBoneWorldRecursive(Map<String, class_630> parts, Map<String, String> parentByChild,
            String boneName, Map<String, Matrix4f> cache) {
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
        if (parent != null && !parent.equals(boneName)) {
            Matrix4f parentWorld = computeBoneWorldRecursive(parts, parentByChild, parent, cache);
            if (parentWorld != null) {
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
     * How long a rate-based spec emits: the whole clip when emit_full_animation is set, else
     * emit_for, else the rest of the clip after timelineTime. Example: length 2.0 keyed at 0.5
     * gives 1.5; a looping clip keyed at 2.0 gets a full 2.0 again. Specs without a positive rate
     * give 0.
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
            float remaining = length - keyTime;
            if (remaining <= 0.0001f && clip.isLoop()) {
                remaining = length;
            }
            return Math.max(0.0f, remaining);
        }
        return 0.0f;
    }

    /**
     * Looks the id up with class_7923.field_41180; an id that does not parse, is not found, or
     * whose type is not a class_2394 gives class_2398.field_11205.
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
        // Example: particle(type=minecraft:flame, count=5, offset=0:0.1:0, rate=10) gives type
        // flame, 5 particles per event, an offset of 0.1 on y in bone space and 10 events per
        // second. Tokens are split on commas, so a value cannot contain one; vector values use
        // colons.
        if (effect != null && !effect.isBlank()) {
            String normalized = effect.trim();
            if (normalized.startsWith("particle(") && normalized.endsWith(")")) {
                String body = normalized.substring("particle(".length(), normalized.length() - 1).trim();
                if (body.isEmpty()) {
                    return null;
                }
                ParticleScriptSpec spec = new ParticleScriptSpec();
                String[] tokens = body.split(",");
                for (String token : tokens) {
                    String kv = token.trim();
                    if (!kv.isEmpty()) {
                        int eq = kv.indexOf('=');
                        // A token without '=', or with an empty key or value, is ignored; keys are
                        // lower-cased, and values stay as written unless a case lowers them.
                        if (eq > 0 && eq < kv.length() - 1) {
                            String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                            String value = kv.substring(eq + 1).trim();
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
                                    // Numeric values are parsed with the current value as fallback
                                    // and then bounded, so a bad number keeps the default.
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
                                    // Orbit phase is the one orbit number stored without bounds;
                                    // it is turned into radians at spawn time.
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
                                    spec.triggerBiomeNames = parseNameSet(value);
                                    break;
                                case "trigger_mode":
                                case "trigger_logic":
                                case "triggers_mode":
                                case "triggers_logic":
                                    // Only any or or, in any case, select any-mode; every other
                                    // value selects all-mode.
                                    spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // These fields are fixed after parsing: raw projection, custom render mode and
                // debug off; then the lock key is built from the final fields.
                spec.projectionMode = "raw";
                spec.renderMode = "custom";
                spec.debug = false;
                spec.lockStableKey = buildLockStableKey(spec);
                return spec;
            }
            return null;
        }
        return null;
    }

    /**
     * Hex String.hashCode of the identity fields: type, bone, target, face, texture, count and
     * lock flag. Equal specs share a key, so a locked particle from a repeat event replaces the
     * earlier one; different specs share one only on a hash collision.
     */
    private static String buildLockStableKey(ParticleScriptSpec spec) {
        if (spec == null) return "lock";
        StringBuilder sb = new StringBuilder(128);
        sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
        sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
        sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
        sb.append("|face=").append(spec.targetFace == null ? "" : spec.targetFace.method_10151());
        sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
        sb.append("|count=").append(spec.count);
        sb.append("|lock=").append(spec.lockInModel);
        return Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * Example at t 0.5: ease_in_quad 0.25, ease_out_quad 0.75, ease_in_out_cubic 0.5. Names are
     * matched exactly and unknown ones fall back to linear; t is bounded to 0..1 first.
     */
    private static float applyEase(String name, float t) {
        float clamped = class_3532.method_15363(t, 0.0f, 1.0f);
        if (name == null || name.isBlank() || "linear".equals(name)) {
            return clamped;
        }
        return switch (name) {
            case "ease_in_quad" -> clamped * clamped;
            case "ease_out_quad" -> 1.0f - (1.0f - clamped) * (1.0f - clamped);
            case "ease_in_out_cubic" -> clamped < 0.5f
                    ? 4.0f * clamped * clamped * clamped
                    : 1.0f - (float) Math.pow(-2.0f * clamped + 2.0f, 3.0) * 0.5f;
            default -> clamped;
        };
    }

    /**
     * Returns a copy so callers can scale it without changing the spec; a missing spec or offset
     * gives a zero vector.
     */
    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, class_1306 arm, String offsetSpace) {
        if (spec == null || spec.offset == null) return new Vector3f();
        return new Vector3f(spec.offset);
    }

    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Example: 128 gives 128/255, about 0.502; 1.0 stays 1.0 because only values above 1 are
     * divided.
     */
    private static float parseNormalizedAlpha(String value, float fallback) {
        float parsed = parseFloat(value, fallback);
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

    /**
     * Accepts true, 1 and yes or false, 0 and no in any case; anything else keeps the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) return true;
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) return false;
        return fallback;
    }

    /**
     * rotation and rotate become rotated; only raw and rotated are accepted, else the fallback.
     */
    private static String parseProjectionMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("rotation".equals(normalized) || "rotate".equals(normalized)) {
            normalized = "rotated";
        }
        if ("raw".equals(normalized) || "rotated".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    /**
     * vanilla maps to world; world, custom and hand pass through; anything else gives the
     * fallback.
     */
    private static String parseRenderMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized)) return "world";
        if ("world".equals(normalized) || "custom".equals(normalized) || "hand".equals(normalized)) return normalized;
        return fallback;
    }

    /**
     * linear, default and drag give linear; orbit, orbital and circle give orbit; anything else
     * gives the fallback.
     */
    private static String parseMotionMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("linear".equals(normalized) || "default".equals(normalized) || "drag".equals(normalized)) return "linear";
        if ("orbit".equals(normalized) || "orbital".equals(normalized) || "circle".equals(normalized)) return "orbit";
        return fallback;
    }

    /**
     * Parses x:y:z. A wrong part count returns a copy of the fallback, and a bad number keeps that
     * axis's fallback. Example: 1:abc:3 with fallback (0,0,0) gives (1,0,3).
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

    /**
     * Like parseVec3 with white as base when there is no fallback, then each channel bounded to
     * 0..1.
     */
    private static Vector3f parseColorVec3(String text, Vector3f fallback) {
        Vector3f base = fallback == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(fallback);
        Vector3f parsed = parseVec3(text, base);
        parsed.x = class_3532.method_15363(parsed.x, 0.0f, 1.0f);
        parsed.y = class_3532.method_15363(parsed.y, 0.0f, 1.0f);
        parsed.z = class_3532.method_15363(parsed.z, 0.0f, 1.0f);
        return parsed;
    }

    /**
     * Splits on | or ; and lower-cases each name; minecraft:desert|#minecraft:is_ocean gives one
     * biome id and one tag. An empty result is Set.of().
     */
    private static Set<String> parseNameSet(String text) {
        if (text == null || text.isBlank()) return Set.of();
        String[] parts = text.split("[|;]");
        Set<String> out = new HashSet<>();
        for (String part : parts) {
            if (part == null) continue;
            String normalized = part.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) out.add(normalized);
        }
        return out.isEmpty() ? Set.of() : out;
    }

    /**
     * face:<dir> selects face_center with that face; faces:all selects all_faces, and any other
     * faces: value changes nothing; anything else goes through normalizeTargetType.
     */
    private static void applyTargetToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) return;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("face:")) {
            spec.targetType = "face_center";
            spec.targetFace = parseDirectionName(normalized.substring("face:".length()), spec.targetFace);
            return;
        }
        if (normalized.startsWith("faces:")) {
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
            spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(token.substring(at + 1).trim(), spec.triggerAnimationTimecode));
        } else {
            spec.triggerAnimationName = token;
        }
    }

    /**
     * Maps synonyms onto bone, item_center, face_center or all_faces; unknown values keep the
     * fallback.
     */
    private static String normalizeTargetType(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "bone", "model_part", "modelpart" -> "bone";
            case "item_center", "center_item", "center", "item" -> "item_center";
            case "face_center", "face", "facecentre", "face_centered" -> "face_center";
            case "all_faces", "faces", "face_all" -> "all_faces";
            default -> fallback;
        };
    }

    /**
     * Single letters and top or bottom are accepted besides full names; unknown values keep the
     * fallback.
     */
    private static class_2350 parseDirectionName(String value, class_2350 fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "north", "n" -> class_2350.field_11043;
            case "south", "s" -> class_2350.field_11035;
            case "east", "e" -> class_2350.field_11034;
            case "west", "w" -> class_2350.field_11039;
            case "up", "u", "top" -> class_2350.field_11036;
            case "down", "d", "bottom" -> class_2350.field_11033;
            default -> fallback;
        };
    }

    /**
     * Parsed effect settings with their defaults. Notable ones: offsets in bone space, velocity in
     * world space, emission point ignoring model rotation, synthetic world-local on, lightPercent
     * -1 meaning unset, and triggerAnimationTimecode -1 meaning no animation trigger.
     */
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
        private float worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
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
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        private String lockStableKey = "lock";

        /**
         * An animation trigger needs both a non-blank name and a timecode of 0 or more.
         */
        private boolean hasAnimationTrigger() {
            return triggerAnimationName != null && !triggerAnimationName.isBlank() && triggerAnimationTimecode >= 0.0f;
        }
    }

    private static final class ItemModelFaceCenters {
        /**
         * EMPTY has centre field_1353 and no faces, so face lookups return null and callers use
         * the centre.
         */
        private static final ItemModelFaceCenters EMPTY = new ItemModelFaceCenters(class_243.field_1353, new EnumMap<>(class_2350.class));

        private final class_243 itemCenter;
        private final EnumMap<class_2350, class_243> faceCenters;

        private ItemModelFaceCenters(class_243 itemCenter, EnumMap<class_2350, class_243> faceCenters) {
            this.itemCenter = itemCenter == null ? class_243.field_1353 : itemCenter;
            this.faceCenters = faceCenters == null ? new EnumMap<>(class_2350.class) : faceCenters;
        }

        /**
         * Returns the preferred face if it was sampled, else the first sampled face in
         * class_2350.values() order, else null.
         */
        private class_243 faceCenter(class_2350 preferred) {
            if (preferred != null) {
                class_243 direct = this.faceCenters.get(preferred);
                if (direct != null) return direct;
            }
            for (class_2350 direction : class_2350.values()) {
                class_243 center = this.faceCenters.get(direction);
                if (center != null) return center;
            }
            return null;
        }

        /**
         * Picks an entry uniformly at random with the world random; without a world the first
         * entry is used.
         */
        private class_243 randomFaceCenter() {
            if (this.faceCenters.isEmpty()) return null;
            int index = class_310.method_1551() != null && class_310.method_1551().field_1687 != null
                    ? class_310.method_1551().field_1687.field_9229.method_43048(this.faceCenters.size())
                    : 0;
            int i = 0;
            for (class_243 center : this.faceCenters.values()) {
                if (center == null) continue;
                if (i++ == index) return center;
            }
            return faceCenter(null);
        }
    }

    /**
     * One self-drawn particle. position and velocity are in root-local or item-local units while
     * localSpace is set and in world blocks otherwise, and ageTicks is fractional. The pending*
     * fields hold the two-step release: a snapshot written while rendering and applied on the next
     * tick.
     */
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

        /**
         * Sanitises inputs: totalTicks at least 1, a blank ease becomes linear, a non-finite
         * lightPercent becomes -1, emissiveStrength is bounded to 0..100, the orbit centre
         * defaults to the position, the axis is normalised and the radius is not negative.
         */
        private RenderParticle(class_243 position, class_243 velocity, int totalTicks, String ease,
                               float sizeStart, float sizeEnd, float alphaStart, float alphaEnd,
                               float drag, float gravity, boolean fullBright, boolean fullDayLight, float lightPercent, int emissiveStrength, boolean emissiveBlur, boolean emissiveClamp,
                               class_2960 texture, float red, float green, float blue, boolean debug, boolean lockInModel, String lockKey, boolean localSpace,
                               String motionMode, class_243 orbitCenter, class_243 orbitAxis, float orbitRadius, float orbitAngle, float orbitAngularVelocity) {
            this.position = position;
            this.velocity = velocity;
            this.totalTicks = Math.max(1, totalTicks);
            this.ageTicks = 0.0f;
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
            this.renderInWorldPass = false;
            this.worldPreviewBehindLocal = false;
            this.worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
            this.ignoreItemRotationForLayer = false;
            this.syntheticWorldLocal = false;
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
            this.motionMode = parseMotionMode(motionMode, "linear");
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            this.orbitRadius = Math.max(0.0f, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        /**
         * Orbit motion needs mode orbit and a radius above 1e-4.
         */
        private boolean orbit() {
            return "orbit".equals(this.motionMode) && this.orbitRadius > 1.0E-4f;
        }

        /**
         * Only local particles can be queued; the clock restarts and any earlier snapshot is
         * cleared.
         */
        private void enableDelayedWorldRelease(long delayNanos) {
            if (!this.localSpace) return;
            this.pendingWorldRelease = true;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = Math.max(0L, delayNanos);
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
        }

        /**
         * The bias is bounded to 0..0.05, the same range the parser uses.
         */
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
}
