package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1819;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * Recoil of a raised shield that takes a hit. A hit (the player's hurt timer restarting while a
 * shield is in use) kicks a damped spring on the arm holding it; the recoil is the spring's
 * impulse response, e^(-d t) sin(w t) with t in ticks since the hit.
 */
public final class ShieldImpactPhysics {
    private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();

    private static final float DAMPING = 0.35f;
    private static final float FREQUENCY = 0.9f;
    private static final float SETTLED_TICKS = 30f;
    /**
     * At full recoil the item moves this far up the arm, in blocks, and tilts back this many
     * degrees.
     */
    private static final float RECOIL_DISTANCE = 0.12f;
    private static final float RECOIL_TILT_DEGREES = 14f;

    private final EnumMap<class_1306, Float> impactTick = new EnumMap<>(class_1306.class);
    private int lastHurtTime;

    private ShieldImpactPhysics() {
    }

    public static ShieldImpactPhysics get() {
        return INSTANCE;
    }

    /**
     * Moves and tilts the held item in hand space by the arm's recoil.
     */
    public void applyTo(class_4587 poseStack, class_1306 arm, float partialTicks) {
        float recoil = recoil(arm, partialTicks);
        if (poseStack == null || recoil == 0f) return;
        poseStack.method_46416(0f, -recoil * RECOIL_DISTANCE, 0f);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(recoil * RECOIL_TILT_DEGREES));
    }

    /**
     * The arm's recoil at this moment: 0 at rest, swinging between about -0.2 and 0.6 after a hit
     * and settling within 30 ticks.
     */
    public float recoil(class_1306 arm, float partialTicks) {
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null || arm == null) return 0f;
        detectImpact(player);
        Float start = impactTick.get(arm);
        if (start == null) return 0f;
        float t = player.field_6012 + partialTicks - start;
        if (t < 0f || t > SETTLED_TICKS) {
            impactTick.remove(arm);
            return 0f;
        }
        return (float) (Math.exp(-DAMPING * t) * Math.sin(FREQUENCY * t));
    }

    private void detectImpact(class_746 player) {
        int hurtTime = player.field_6235;
        if (hurtTime > lastHurtTime && player.method_6115() && player.method_6030().method_7909() instanceof class_1819) {
            boolean mainHand = player.method_6058() == class_1268.field_5808;
            boolean mainRight = player.method_6068() == class_1306.field_6183;
            impactTick.put(mainHand == mainRight ? class_1306.field_6183 : class_1306.field_6182, (float) player.field_6012);
        }
        lastHurtTime = hurtTime;
    }
}
