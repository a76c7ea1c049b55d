// Stand-in for Minecraft's PlayerEntityModel / PlayerModel (class_591): the biped player parts, limb-swing posing and the hand transform.
package net.minecraft;

public class class_591 extends class_583<class_10055> {
    public final class_630 field_3398, field_3394, field_3391;   // head, hat, body
    public final class_630 field_3401, field_27433;   // rightArm, leftArm
    public final class_630 field_3392, field_3397;   // rightLeg, leftLeg
    public final class_630 field_3483, field_3486, field_3484, field_3479, field_3482;   // jacket, rightSleeve, leftSleeve, rightPants, leftPants
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
        field_3398 = root.method_32086("head");
        field_3394 = field_3398.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3483 = field_3391.method_32086("jacket");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3486 = field_3401.method_32086("right_sleeve");
        field_3484 = field_27433.method_32086("left_sleeve");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
        field_3479 = field_3392.method_32086("right_pants");
        field_3482 = field_3397.method_32086("left_pants");
    }

    /** setAngles(PlayerEntityRenderState): default pose, then arms and legs swing with the walk cycle. */
    public void method_62110(class_10055 state) {
        method_63514();
        float phase = state.field_53450 * 0.6662f;
        float amplitude = state.field_53451;
        field_3401.field_3654 = (float) Math.cos(phase + Math.PI) * amplitude;
        field_27433.field_3654 = (float) Math.cos(phase) * amplitude;
        field_3392.field_3654 = (float) Math.cos(phase) * 1.4f * amplitude;
        field_3397.field_3654 = (float) Math.cos(phase + Math.PI) * 1.4f * amplitude;
    }

    /** setArmAngle: moves the stack into the given arm's space (half a pixel outward for thin arms). */
    public void method_2803(class_1306 arm, class_4587 matrices) {
        method_63512().method_22703(matrices);
        class_630 part = arm == class_1306.field_6182 ? field_27433 : field_3401;
        float shift = thinArms ? (arm == class_1306.field_6183 ? 0.5f : -0.5f) : 0.0f;
        part.field_3657 += shift;
        part.method_22703(matrices);
        part.field_3657 -= shift;
    }
}
