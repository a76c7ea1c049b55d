package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * Jiggle of a held slime ball or slime block. Per hand, two damped springs are stepped once per
 * game tick: a squash that the player's vertical speed changes push (landing squashes, jumping
 * stretches) and a wobble that turning pushes. Frames draw between the last two ticks.
 */
public final class SlimeInHandPhysics {
    private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();

    /**
     * Spring stiffness and damping per tick: a soft, bouncy spring.
     */
    private static final float STIFFNESS = 0.3f;
    private static final float DAMPING = 0.25f;
    /**
     * Squash per block/tick of vertical speed change, and wobble degrees per degree turned.
     */
    private static final float SQUASH_PUSH = 0.6f;
    private static final float WOBBLE_PUSH = 0.4f;
    private static final float SQUASH_LIMIT = 0.35f;
    private static final float WOBBLE_LIMIT_DEGREES = 25f;
    /**
     * A slime block is heavier and firmer than a ball, so it moves less.
     */
    private static final float BLOCK_AMOUNT = 0.5f;
    private static final int MAX_STEPS = 10;

    private final EnumMap<class_1268, Jiggle> jiggles = new EnumMap<>(class_1268.class);
    private int lastAge = Integer.MIN_VALUE;
    private double lastVelocityY;
    private float lastYaw;

    private SlimeInHandPhysics() {
        jiggles.put(class_1268.field_5808, new Jiggle());
        jiggles.put(class_1268.field_5810, new Jiggle());
    }

    public static SlimeInHandPhysics get() {
        return INSTANCE;
    }

    /**
     * Steps both hands once for each game tick since the last call, at most ten.
     */
    public void updateFrame(class_746 player) {
        if (player == null) return;
        int age = player.field_6012;
        double velocityY = player.method_18798().field_1351;
        float yaw = player.method_36454();
        if (lastAge == Integer.MIN_VALUE || age < lastAge) {
            lastAge = age;
            lastVelocityY = velocityY;
            lastYaw = yaw;
            return;
        }
        int steps = Math.min(age - lastAge, MAX_STEPS);
        if (steps <= 0) return;
        // Both a jump and a landing raise the vertical speed: one that leaves the player rising
        // stretches, one that stops a fall squashes.
        float squashPush = (float) (velocityY - lastVelocityY) * SQUASH_PUSH * (velocityY > 0.0 ? -1f : 1f);
        float turn = yaw - lastYaw;
        turn -= 360f * Math.round(turn / 360f);
        float wobblePush = turn * WOBBLE_PUSH;
        for (int i = 0; i < steps; i++) {
            for (Jiggle jiggle : jiggles.values()) {
                jiggle.step(i == 0 ? squashPush : 0f, i == 0 ? wobblePush : 0f);
            }
        }
        lastAge = age;
        lastVelocityY = velocityY;
        lastYaw = yaw;
    }

    /**
     * Puts the hand's jiggle at rest.
     */
    public void resetHand(class_1268 hand) {
        Jiggle jiggle = hand == null ? null : jiggles.get(hand);
        if (jiggle != null) jiggle.reset();
    }

    public void applySlimeBall(class_4587 poseStack, class_1268 hand, float partialTicks) {
        apply(poseStack, hand, partialTicks, 1f);
    }

    public void applySlimeBlock(class_4587 poseStack, class_1268 hand, float partialTicks) {
        apply(poseStack, hand, partialTicks, BLOCK_AMOUNT);
    }

    /**
     * Squashes along y while widening x and z to keep the volume, then tilts about z by the
     * wobble.
     */
    private void apply(class_4587 poseStack, class_1268 hand, float partialTicks, float amount) {
        Jiggle jiggle = hand == null ? null : jiggles.get(hand);
        if (poseStack == null || jiggle == null) return;
        float squash = class_3532.method_16439(partialTicks, jiggle.lastSquash, jiggle.squash) * amount;
        float wobble = class_3532.method_16439(partialTicks, jiggle.lastWobble, jiggle.wobble) * amount;
        float height = 1f - squash;
        float width = 1f / (float) Math.sqrt(height);
        poseStack.method_22905(width, height, width);
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(wobble));
    }

    /**
     * Squash as a fraction of the height, wobble in degrees, with their speeds per tick.
     */
    private static final class Jiggle {
        float squash, squashSpeed, lastSquash;
        float wobble, wobbleSpeed, lastWobble;

        void step(float squashPush, float wobblePush) {
            lastSquash = squash;
            lastWobble = wobble;
            squashSpeed += squashPush - STIFFNESS * squash - DAMPING * squashSpeed;
            wobbleSpeed += wobblePush - STIFFNESS * wobble - DAMPING * wobbleSpeed;
            squash = class_3532.method_15363(squash + squashSpeed, -SQUASH_LIMIT, SQUASH_LIMIT);
            wobble = class_3532.method_15363(wobble + wobbleSpeed, -WOBBLE_LIMIT_DEGREES, WOBBLE_LIMIT_DEGREES);
        }

        void reset() {
            squash = squashSpeed = lastSquash = 0f;
            wobble = wobbleSpeed = lastWobble = 0f;
        }
    }
}
