package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * A held item that swings like a pendulum about its pivot. Per arm, two damped springs (a swing
 * about the hand's x axis and a sway about its z axis) are stepped every frame. The player's
 * change of speed pushes them, and turning the view leaves them behind by the turned angle times
 * the camera sensitivity, before the spring brings them back. Each arm uses the mode and settings
 * its item last passed to applyTo; an arm whose item has no pendulum settles at rest.
 */
public final class PendulumPhysics {
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();

    /**
     * The pendulum mode's own values, used where the settings leave a field null. BASE_FREQUENCY
     * is the swing frequency in radians per second at speed 1 and gravity 1; MOTION_PUSH is the
     * swing speed in degrees per second given by one block per second of speed change.
     */
    private static final float BASE_FREQUENCY = 10f;
    private static final float DAMPING_RATIO = 0.15f;
    private static final float MOTION_PUSH = 45f;
    private static final float DEFAULT_LIMIT_DEGREES = 35f;
    private static final float DEFAULT_CAMERA_SENS = 0.5f;

    private final EnumMap<class_1306, Swing> swings = new EnumMap<>(class_1306.class);
    private float time = Float.NaN;
    private boolean hasLast;
    private float lastYaw;
    private float lastPitch;
    private float lastForwardSpeed;
    private float lastSideSpeed;

    private PendulumPhysics() {
        swings.put(class_1306.field_6182, new Swing());
        swings.put(class_1306.field_6183, new Swing());
    }

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * Steps both arms to this frame. A step is at most a tenth of a second, and a clock that went
     * back counts as no time.
     */
    public void updateFrame(class_746 player, float partialTicks) {
        if (player == null) return;
        float now = player.field_6012 + partialTicks;
        float dt = Float.isNaN(time) ? 0f : class_3532.method_15363((now - time) / 20f, 0f, 0.1f);
        time = now;

        float yaw = player.method_36454();
        float pitch = player.method_36455();
        class_243 velocity = player.method_18798();
        float yawRadians = (float) Math.toRadians(yaw);
        // Speeds in blocks per second along the look direction and to the right of it.
        float forwardSpeed = (float) (-velocity.field_1352 * Math.sin(yawRadians) + velocity.field_1350 * Math.cos(yawRadians)) * 20f;
        float sideSpeed = (float) (-velocity.field_1352 * Math.cos(yawRadians) - velocity.field_1350 * Math.sin(yawRadians)) * 20f;
        float turnYaw = 0f;
        float turnPitch = 0f;
        float forwardChange = 0f;
        float sideChange = 0f;
        if (hasLast) {
            turnYaw = yaw - lastYaw;
            turnYaw -= 360f * Math.round(turnYaw / 360f);
            turnPitch = pitch - lastPitch;
            forwardChange = forwardSpeed - lastForwardSpeed;
            sideChange = sideSpeed - lastSideSpeed;
        }
        hasLast = true;
        lastYaw = yaw;
        lastPitch = pitch;
        lastForwardSpeed = forwardSpeed;
        lastSideSpeed = sideSpeed;

        for (Swing swing : swings.values()) {
            swing.step(dt, turnPitch, turnYaw, forwardChange, sideChange);
        }
    }

    /**
     * Turns the item about the pivot (item space, blocks) by the arm's swing. A null or NONE mode
     * draws no swing and lets that arm's pendulum rest.
     */
    public void applyTo(class_4587 poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings settings, class_1306 arm, float partialTicks) {
        if (arm == null) return;
        Swing swing = swings.get(arm);
        if (mode == null || mode == ToolTuning.PhysicsMode.NONE) {
            swing.active = false;
            return;
        }
        swing.active = true;
        swing.settings = settings;
        if (poseStack == null) return;
        float sign = settings != null && Boolean.TRUE.equals(settings.invert) ? -1f : 1f;
        float px = pivot != null ? pivot.x : 0f;
        float py = pivot != null ? pivot.y : 0f;
        float pz = pivot != null ? pivot.z : 0f;
        poseStack.method_46416(px, py, pz);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(sign * swing.swing));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(sign * swing.sway));
        poseStack.method_46416(-px, -py, -pz);
    }

    /**
     * Angles in degrees and their speeds in degrees per second, stepped by semi-implicit Euler.
     */
    private static final class Swing {
        boolean active;
        ToolTuning.PhysicsSettings settings;
        float swing;
        float swingSpeed;
        float sway;
        float swaySpeed;

        void step(float dt, float turnPitch, float turnYaw, float forwardChange, float sideChange) {
            if (!active) {
                swing = swingSpeed = sway = swaySpeed = 0f;
                return;
            }
            float limit = value(settings == null ? null : settings.limitDeg, DEFAULT_LIMIT_DEGREES);
            float limitUp = value(settings == null ? null : settings.limitDegUp, limit);
            float limitDown = value(settings == null ? null : settings.limitDegDown, limit);
            float force = value(settings == null ? null : settings.force, 1f);
            float speed = value(settings == null ? null : settings.speed, 1f);
            float cameraSens = value(settings == null ? null : settings.cameraSens, DEFAULT_CAMERA_SENS);
            float gravity = value(settings == null ? null : settings.gravity, 1f);
            float motionSens = value(settings == null ? null : settings.motionSens, 1f);

            // The view turned under the item, which keeps its direction for now.
            swing -= turnPitch * cameraSens;
            sway -= turnYaw * cameraSens;
            // Speeding up forward swings the item back; moving right swings it left.
            swingSpeed += forwardChange * MOTION_PUSH * force * motionSens;
            swaySpeed -= sideChange * MOTION_PUSH * force * motionSens;

            float omega = BASE_FREQUENCY * speed * (float) Math.sqrt(Math.max(gravity, 0f));
            float stiffness = omega * omega;
            float damping = 2f * DAMPING_RATIO * omega;
            swingSpeed += (-stiffness * swing - damping * swingSpeed) * dt;
            swaySpeed += (-stiffness * sway - damping * swaySpeed) * dt;
            // At a limit the item stops there instead of pressing on.
            float nextSwing = swing + swingSpeed * dt;
            swing = class_3532.method_15363(nextSwing, -limitDown, limitUp);
            if (swing != nextSwing) swingSpeed = 0f;
            float nextSway = sway + swaySpeed * dt;
            sway = class_3532.method_15363(nextSway, -limit, limit);
            if (sway != nextSway) swaySpeed = 0f;
        }

        private static float value(Float setting, float fallback) {
            return setting != null ? setting : fallback;
        }
    }
}
