package punchy.client.state;

import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import net.minecraft.class_746;

import org.joml.Matrix4f;

import punchy.client.render.ShieldImpactPhysics;
import punchy.config.PunchyConfig;

/**
 * Frame-driven motion of the first-person arms: the custom walk bob, the sprint arm swing and its
 * blend, the elytra flight pose blend, the lag of the arms behind the camera, and short forward
 * impacts. It advances in updateFrame on the player's age plus the partial tick, so it follows
 * game time. The matrices it moves are in model pixels, with +y down and -z forward.
 */
public final class MovementStateMachine {
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    /**
     * Whether applyToMatrix (the sprint swing) goes onto the arm matrices.
     */
    public static boolean APPLY_TO_ARMS = true;

    /**
     * Blend speeds, in full blends per second.
     */
    private static final float SPRINT_BLEND_RATE = 5f;
    private static final float FLIGHT_BLEND_RATE = 3f;
    /**
     * The look lag decays by e every 1/12 s. Each degree of lag turns the arm root by a tenth of a
     * degree, at most 10 degrees.
     */
    private static final float LOOK_LAG_DECAY = 12f;
    private static final float LOOK_LAG_FACTOR = 0.1f;
    private static final float LOOK_LAG_LIMIT_DEGREES = 10f;
    private static final float SPRINT_SWING_DEGREES = 15f;
    /**
     * An impact pushes the arm forward by up to 3 pixels, peaking 1.5 ticks after the trigger, and
     * is dropped after 12 ticks.
     */
    private static final float IMPACT_DISTANCE = 3f;
    private static final float IMPACT_PEAK_TICKS = 1.5f;
    private static final float IMPACT_END_TICKS = 12f;
    /**
     * Pixels the arm root is pushed back at full shield recoil.
     */
    private static final float SHIELD_PUSH = 1.5f;

    private float time = Float.NaN;
    private float sprintBlend;
    private float flightBlend;
    private float walkPhase;
    private float bob;
    private boolean hasLook;
    private float lastYaw;
    private float lastPitch;
    private float lagYaw;
    private float lagPitch;
    private final EnumMap<class_1306, Float> impactStart = new EnumMap<>(class_1306.class);

    private MovementStateMachine() {
    }

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /**
     * Advances the blends and the look lag to this frame. A step is at most a quarter second, and
     * a clock that went back (a new player) counts as no time.
     */
    public void updateFrame(class_746 player, float partialTicks) {
        if (player == null) return;
        float now = player.field_6012 + partialTicks;
        float dt = Float.isNaN(time) ? 0f : class_3532.method_15363((now - time) / 20f, 0f, 0.25f);
        time = now;

        boolean sprinting = PunchyConfig.enableSprintArmSwing() && player.method_5624() && player.method_24828() && !player.method_5681();
        sprintBlend = approach(sprintBlend, sprinting ? 1f : 0f, SPRINT_BLEND_RATE * dt);
        boolean flying = PunchyConfig.enableElytraFlightAnimation() && player.method_6128();
        flightBlend = approach(flightBlend, flying ? 1f : 0f, FLIGHT_BLEND_RATE * dt);

        // The same walk cycle and bob strength as the view bob.
        float moved = player.field_53039 + (player.field_53039 - player.field_53038) * partialTicks;
        walkPhase = moved * (float) Math.PI;
        bob = class_3532.method_16439(partialTicks, player.field_7505, player.field_7483);

        float yaw = player.method_36454();
        float pitch = player.method_36455();
        if (hasLook) {
            lagYaw += yaw - lastYaw;
            lagPitch += pitch - lastPitch;
        }
        hasLook = true;
        lastYaw = yaw;
        lastPitch = pitch;
        float decay = (float) Math.exp(-LOOK_LAG_DECAY * dt);
        float limit = LOOK_LAG_LIMIT_DEGREES / LOOK_LAG_FACTOR;
        lagYaw = class_3532.method_15363(lagYaw * decay, -limit, limit);
        lagPitch = class_3532.method_15363(lagPitch * decay, -limit, limit);
    }

    public boolean isFlightPoseActive() {
        return flightBlend > 0.001f;
    }

    /**
     * 0 out of flight, rising to 1 over a third of a second of gliding.
     */
    public float getFlightPoseBlend() {
        return flightBlend;
    }

    /**
     * 0 when not sprinting, rising to 1 over a fifth of a second of sprinting on the ground.
     */
    public float getSprintBlendAlpha() {
        return sprintBlend;
    }

    /**
     * The custom walk bob (which stands in for the view bob the game renderer then drops) and any
     * forward impact on this arm.
     */
    public void applyRootSpaceMotion(Matrix4f world, float partialTicks, class_1306 arm) {
        if (world == null) return;
        if (PunchyConfig.enableCustomWalk() && bob > 0f) {
            float sin = class_3532.method_15374(walkPhase);
            float cos = class_3532.method_15362(walkPhase);
            world.translate(-sin * bob * 8f, Math.abs(cos * bob) * 16f, 0f);
        }
        Float start = arm == null ? null : impactStart.get(arm);
        if (start != null) {
            float elapsed = time - start;
            if (elapsed < 0f || elapsed > IMPACT_END_TICKS) {
                impactStart.remove(arm);
            } else {
                float t = elapsed / IMPACT_PEAK_TICKS;
                world.translate(0f, 0f, -IMPACT_DISTANCE * t * (float) Math.exp(1f - t));
            }
        }
    }

    /**
     * Pushes the arm root back by the shield recoil of this arm.
     */
    public void applyShieldImpactToRoot(Matrix4f world, float partialTicks, class_1306 arm) {
        if (world == null || arm == null) return;
        float recoil = ShieldImpactPhysics.get().recoil(arm, partialTicks);
        if (recoil != 0f) {
            world.translate(0f, 0f, recoil * SHIELD_PUSH);
        }
    }

    /**
     * The sprint swing: the arms turn about their shoulders in opposite phase.
     */
    public void applyToMatrix(Matrix4f world, float partialTicks, class_1306 arm) {
        if (world == null || arm == null || sprintBlend <= 0f) return;
        float side = arm == class_1306.field_6183 ? 1f : -1f;
        float phase = walkPhase * (1f + PunchyConfig.getSprintArmSwingSpeed());
        float degrees = class_3532.method_15374(phase) * SPRINT_SWING_DEGREES * PunchyConfig.getSprintArmSwingIntensity() * sprintBlend * side;
        world.rotateX((float) Math.toRadians(degrees));
    }

    /**
     * Turns the arm root about the camera against the lag, so the arms trail a turning view.
     */
    public void applyCameraLookToRoot(Matrix4f world) {
        if (world == null) return;
        world.rotateY((float) Math.toRadians(-lagYaw * LOOK_LAG_FACTOR));
        world.rotateX((float) Math.toRadians(-lagPitch * LOOK_LAG_FACTOR));
    }

    /**
     * Starts a forward impact on the arm, as when a charged spear hits.
     */
    public void triggerSpearImpact(class_1306 arm) {
        if (arm == null || Float.isNaN(time)) return;
        impactStart.put(arm, time);
    }

    private static float approach(float value, float target, float step) {
        if (value < target) return Math.min(target, value + step);
        return Math.max(target, value - step);
    }
}
