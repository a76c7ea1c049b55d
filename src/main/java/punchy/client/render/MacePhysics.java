package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_9362;

import org.joml.Matrix4f;

/**
 * The weight of a held mace. Per arm, a damped spring stepped each tick swings the arm about its
 * shoulder: vertical acceleration of the player makes the mace droop or lift, and turning makes
 * it trail sideways. Arms without a mace settle back to rest.
 */
public final class MacePhysics {
    private static final MacePhysics INSTANCE = new MacePhysics();

    /**
     * Spring stiffness and damping per tick: about 0.5 radians of swing per tick, with a little
     * overshoot.
     */
    private static final float STIFFNESS = 0.25f;
    private static final float DAMPING = 0.5f;
    /**
     * Degrees of push per block/tick of vertical speed change, and per degree of turn.
     */
    private static final float VERTICAL_PUSH = 60f;
    private static final float TURN_PUSH = 0.3f;
    private static final float LIMIT_DEGREES = 35f;

    private final EnumMap<class_1306, Swing> swings = new EnumMap<>(class_1306.class);
    private double lastVelocityY;
    private float lastYaw;
    private boolean hasLast;

    private MacePhysics() {
        swings.put(class_1306.field_6182, new Swing());
        swings.put(class_1306.field_6183, new Swing());
    }

    public static MacePhysics get() {
        return INSTANCE;
    }

    public void tick(class_746 player) {
        if (player == null) return;
        double velocityY = player.method_18798().field_1351;
        float yaw = player.method_36454();
        float lift = hasLast ? (float) (velocityY - lastVelocityY) * VERTICAL_PUSH : 0f;
        float turnDegrees = yaw - lastYaw;
        turnDegrees -= 360f * Math.round(turnDegrees / 360f);
        float turn = hasLast ? turnDegrees * TURN_PUSH : 0f;
        lastVelocityY = velocityY;
        lastYaw = yaw;
        hasLast = true;
        for (class_1306 arm : class_1306.values()) {
            boolean mace = holdsMace(player, arm);
            swings.get(arm).step(mace ? lift : 0f, mace ? -turn : 0f);
        }
    }

    /**
     * Turns the arm's world matrix about the shoulder by the swing, when the arm holds a mace.
     */
    public void applyTo(Matrix4f armWorld, class_746 player, class_1306 arm, float partialTicks) {
        if (armWorld == null || player == null || arm == null || !holdsMace(player, arm)) return;
        Swing swing = swings.get(arm);
        float droop = class_3532.method_16439(partialTicks, swing.lastDroop, swing.droop);
        float trail = class_3532.method_16439(partialTicks, swing.lastTrail, swing.trail);
        armWorld.rotateX((float) Math.toRadians(droop)).rotateZ((float) Math.toRadians(trail));
    }

    private static boolean holdsMace(class_746 player, class_1306 arm) {
        class_1799 stack = arm == player.method_6068() ? player.method_6047() : player.method_6079();
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof class_9362;
    }

    /**
     * Two angles in degrees with their speeds, stepped by semi-implicit Euler.
     */
    private static final class Swing {
        float droop, droopSpeed, lastDroop;
        float trail, trailSpeed, lastTrail;

        void step(float droopPush, float trailPush) {
            lastDroop = droop;
            lastTrail = trail;
            droopSpeed += droopPush - STIFFNESS * droop - DAMPING * droopSpeed;
            trailSpeed += trailPush - STIFFNESS * trail - DAMPING * trailSpeed;
            droop = class_3532.method_15363(droop + droopSpeed, -LIMIT_DEGREES, LIMIT_DEGREES);
            trail = class_3532.method_15363(trail + trailSpeed, -LIMIT_DEGREES, LIMIT_DEGREES);
        }
    }
}
